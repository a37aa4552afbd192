package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.call.model.CallSession
import com.seldaro.core.feature.call.network.CallSessionResponse
import com.seldaro.core.feature.call.network.CreateCallSessionRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

class CallNetwork : BaseNetwork(), ICallNetwork {
    override suspend fun createSession(roomId: String): Result<CallSession> {
        val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions")
        val json = decoder
        val outcome: Result<CallSessionResponse> = try {
            val httpResponse = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                setBody(CreateCallSessionRequest(roomId = roomId))
            }

            // The status code and capped body are read from the raw
            // response regardless of status.
            val status = httpResponse.status.value
            // getOrElse is inline, so this return exits createSession with the read failure and
            // bypasses the catch chain below.
            val body = readCappedResponseBody(httpResponse, "CallNetwork", "createSession")
                .getOrElse { return Result.failure(it) }

            when {
                // The status is checked before blankness, so an error status with an empty body
                // still goes through apiErrorForErrorBody.
                !httpResponse.status.isSuccess() -> {
                    SeldaroLogger.e("CallNetwork", "createSession: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                }
                // A 2xx with a blank or whitespace-only body becomes "empty_response" and keeps
                // the real status code.
                body.isBlank() -> {
                    SeldaroLogger.e("CallNetwork", "createSession: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = status,
                        ),
                    )
                }
                else -> try {
                    val envelope = json.decodeFromString(CallSessionResponse.serializer(), body)
                    SeldaroLogger.d("CallNetwork", "createSession: success")
                    Result.success(envelope)
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation propagates instead of being reported as a
                    // decode failure. This must stay before the generic Exception catch.
                    throw e
                } catch (e: Exception) {
                    // 2xx but the body doesn't match the DTO.
                    SeldaroLogger.e("CallNetwork", "createSession: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the Throwable catch, which would otherwise turn cancellation into
            // a Network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "CallNetwork", "createSession"))
        } catch (e: HttpRequestTimeoutException) {
            // This catch is kept ahead of the IOException catch so timeouts map to Timeout rather
            // than Network.
            SeldaroLogger.e("CallNetwork", "createSession timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e("CallNetwork", "createSession I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            // Any other throwable, Errors included, is reported as a generic network_error.
            SeldaroLogger.e("CallNetwork", "createSession failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }

        // The existing failure is passed through unchanged, so runCatching below never re-wraps
        // it.
        if (outcome.isFailure) return Result.failure(outcome.exceptionOrNull()!!)

        // Unwrap the payload; a missing payload is an error.
        return runCatching {
            val envelope = outcome.getOrThrow()
            // A null payload throws IllegalStateException, which runCatching turns into a plain
            // failure rather than an ApiError.
            envelope.payload ?: error("createSession: null payload (status=${envelope.status})")
        }
    }
}
