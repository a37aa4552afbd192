package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class CallNetwork : BaseNetwork(), ICallNetwork {

    // Stops one track of a call session and turns the HTTP outcome,
    // including every failure, into a Result.
    override suspend fun stopTrack(sessionId: String, trackId: String): Result<Unit> {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/tracks/$trackId")
        val tag = "CallNetwork"
        val method = "stopTrack"
        // JSON decoder used to parse the ack response body
        val json = decoder
        val result: Result<CallAckResponse> = try {
            val response = seldaroClient.delete(url)
            val httpCode = response.status.value
            // A failure to read the body is passed on unchanged.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString(CallAckResponse.serializer(), body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so a cancelled coroutine stops instead of
                            // being reported as a decode error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Rethrown ahead of the broader catches below, which would otherwise turn coroutine
            // cancellation into a failed Result.
            throw e
        } catch (e: ResponseException) {
            // Placed ahead of the Throwable catch so HTTP status errors keep their own API error
            // mapping.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Caught before IOException, which it extends
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
        // Callers learn only whether the call succeeded or failed; the decoded ack itself is
        // dropped.
        return result.map { Unit }
    }
}
