package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallResponse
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

class CallNetwork : BaseNetwork(), ICallNetwork {

    // Posts a fetch request with an idempotency key and maps the outcome to a Result.
    override suspend fun retrieveAsync(request: FetchCallRequest): Result<FetchCallResponse> {
        // A new key is made per call, so calling this method again is a separate request that the
        // key does not deduplicate.
        val idempotencyKey = IdempotencyKey.fresh()
        val src = "CallNetwork"
        val fun_ = "retrieve"
        val decoder = this.decoder

        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/call/", "retrieve")

            val response = seldaroClient
                .post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val code = response.status.value
            // A failed or over-limit read returns its own failure directly, bypassing the status
            // mapping below.
            val raw = readCappedResponseBody(response, src, fun_)
                .getOrElse { return Result.failure(it) }

            // 2xx envelope.
            if (response.status.isSuccess()) {
                // A blank 2xx body gets its own "empty_response" code rather than falling through
                // to a "decode_error".
                if (raw.isBlank()) {
                    SeldaroLogger.e(src, "$fun_: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = code,
                        )
                    )
                }
                return try {
                    val decoded = decoder.decodeFromString<FetchCallResponse>(raw)
                    SeldaroLogger.d(src, "$fun_: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown so the broad Exception catch below cannot swallow coroutine
                    // cancellation.
                    throw e
                } catch (e: Exception) {
                    // Body was 2xx but didn't match the declared response shape
                    // or the server returned a 2xx with a non-JSON body — surface
                    // a decode error rather than crashing.
                    SeldaroLogger.e(src, "$fun_: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = code,
                        )
                    )
                }
            }

            // 4xx / 5xx envelope.
            SeldaroLogger.e(src, "$fun_: HTTP error ($code)")
            // Any non-2xx status lands here, 3xx included, and a blank body is passed on as is.
            return Result.failure(apiErrorForErrorBody(code, raw))
        } catch (cancellation: CancellationException) {
            // Must stay first so cancellation propagates instead of becoming a network_error from
            // the Throwable catch.
            throw cancellation
        } catch (t: ResponseException) {
            // Handles non-2xx statuses that the client throws instead of returning.
            return Result.failure(apiErrorForResponseException(t, src, fun_))
        } catch (t: HttpRequestTimeoutException) {
            // Kept ahead of the IOException catch so timeouts map to ApiError.Timeout, not
            // Network.
            SeldaroLogger.e(src, "$fun_ timed out: ${t.message}", t)
            return Result.failure(ApiError.Timeout(message = t.message ?: "Request timed out", cause = t))
        } catch (t: IOException) {
            SeldaroLogger.e(src, "$fun_ I/O error: ${t.message}", t)
            return Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network I/O error", cause = t))
        } catch (t: Throwable) {
            SeldaroLogger.e(src, "$fun_ failed: ${t.message}", t)
            return Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }
}
