package com.seldaro.communication.call.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

// Sends the request that starts a new call and turns the outcome into a Result,
// mapping each kind of failure to an ApiError.
@StabilityInferred(parameters = 0)
class CallNetwork : BaseNetwork(), ICallNetwork {

    override suspend fun initiateCallAsync(request: InitiateCallRequest): Result<InitiateCallResponse> {
        // A fresh key for this call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CallNetwork"
        val method = "initiateCall"
        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/call/", "create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status check so a non-2xx error body can be parsed. If
            // reading fails, that failure is returned from the whole method.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            when {
                // Checked before blankness, so an error status with an empty body still goes
                // through apiErrorForErrorBody.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                // A blank 2xx body would fail decoding; this reports it as empty_response instead
                // of decode_error.
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                }
                else -> try {
                    val decoded = json.decodeFromString(InitiateCallResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Cancellation must propagate so the coroutine stops; without this it would be
                    // caught below and turned into a decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            // Must stay first so cancellation is not wrapped by the Throwable catch below.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
