package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError.Network
import com.seldaro.core.error.ApiError.Server
import com.seldaro.core.error.ApiError.Timeout
import com.seldaro.core.feature.call.network.PublishTrackRequest
import com.seldaro.core.feature.call.network.TrackNegotiationPayload
import com.seldaro.core.feature.call.network.TrackNegotiationResponse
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

    private companion object {
        const val TAG = "CallNetwork"
    }

    /**
     * Posts a track subscription to the call session, decodes the negotiation response
     * and maps every failure to an ApiError.
     */
    override suspend fun subscribeTrack(
        sessionId: String,
        remoteSessionId: String,
        trackName: String,
        sdp: String,
    ): Result<TrackNegotiationPayload> {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/tracks")
        val operationName = "subscribeTrack"
        val decoder = this.decoder
        val result: Result<TrackNegotiationResponse> = try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(
                    PublishTrackRequest(
                        sdp = sdp,
                        type = "subscribe",
                        trackName = trackName,
                        sessionId = remoteSessionId,
                    )
                )
            }
            val httpCode = response.status.value
            // A failed body read is passed on unchanged
            val body = readCappedResponseBody(response, TAG, operationName).getOrElse { return Result.failure(it) }
            // The body is read before this status check so error responses can be mapped from
            // their content.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operationName: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operationName: blank response body")
                Result.failure(Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = decoder.decodeFromString(TrackNegotiationResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$operationName: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$operationName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operationName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operationName timed out: ${e.message}", e)
            Result.failure(Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operationName I/O error: ${e.message}", e)
            Result.failure(Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$operationName failed: ${t.message}", t)
            Result.failure(Network("network_error", t.message ?: "Network request failed", t))
        }
        // A successful response without a payload becomes an IllegalStateException failure, not an
        // ApiError, because mapCatching captures the thrown error.
        return result.mapCatching { it.payload ?: error("subscribeTrack: null payload (status=${it.status})") }
    }

}
