package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.EndCallResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class CallNetwork : BaseNetwork(), ICallNetwork {

    /**
     * POST `/api/chat/call/end`. Rethrows [CancellationException]; every other
     * failure is mapped to a typed [ApiError] inside a [Result].
     */
    override suspend fun endCallAsync(request: EndCallRequest): Result<EndCallResponse> {
        // Fresh per call, sent as the `Idempotency-Key` header.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/call/", "end")
            val builder = HttpRequestBuilder()
            builder.method = HttpMethod.Post
            builder.url(url)
            builder.contentType(ContentType.Application.Json)
            builder.header("Idempotency-Key", idempotencyKey)
            builder.setBody(request)
            builder.method = HttpMethod.Post
            val resp = HttpStatement(builder, client).execute()
            val status = resp.status.value
            // The body is read once, size-capped; a failed read is returned as is.
            val raw = readCappedResponseBody(resp, TAG, "endCall").getOrElse { return Result.failure(it) }
            // Status is checked before blankness, so an error response with an empty body still
            // maps through apiErrorForErrorBody with its status.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(TAG, "endCall: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            // A 2xx with a blank body would fail decoding anyway; it gets its own empty_response
            // code instead of decode_error.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "endCall: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status,
                    ),
                )
            }
            // A 2xx body that fails to decode is reported as a server error.
            try {
                val decoded = json.decodeFromString<EndCallResponse>(raw)
                SeldaroLogger.d(TAG, "endCall: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                // CancellationException is an Exception, so without this rethrow the branch below
                // would turn coroutine cancellation into a decode_error.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "endCall: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            // Rethrown ahead of the Throwable branch so cancellation keeps propagating instead of
            // becoming a Network failure.
            throw ce
        } catch (e: ResponseException) {
            // Non-2xx responses can also arrive here as thrown ResponseException, depending on the
            // client's configuration.
            Result.failure(apiErrorForResponseException(e, TAG, "endCall"))
        } catch (e: HttpRequestTimeoutException) {
            // This branch sits before the IOException one because Ktor's
            // HttpRequestTimeoutException is an IOException; reordered, timeouts would map to
            // Network.
            SeldaroLogger.e(TAG, "endCall timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "endCall I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            // Anything left, including Errors, still ends up as a Network failure, so callers only
            // ever see a Result.
            SeldaroLogger.e(TAG, "endCall failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }

    companion object {
        private const val TAG: String = "CallNetwork"
    }
}
