package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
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

    private val TAG = "CallNetwork"

    // ------------------------------------------------------------------
    // ICallNetwork conformance
    // ------------------------------------------------------------------

    /**
     * Publishes a local media track on the given session.
     *
     * @param sessionId        Session ID.
     * @param sdp              SDP sent with the publish request.
     * @param kind             Media kind of the track.
     * @param trackName        Track label.
     *
     * @return [Result]`.success([TrackNegotiationPayload])` on 2xx with a payload, or
     *         `.failure(...)` otherwise.
     */
    override suspend fun publishTrack(
        sessionId: String,
        sdp: String,
        kind: String,
        trackName: String,
    ): Result<TrackNegotiationPayload> {
        val method = "publishTrack"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/tracks")
        return try {
            val http = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(
                    PublishTrackRequest(
                        sdp = sdp,
                        type = SdpTypePublish,
                        trackName = trackName,
                        mediaKind = kind,
                    )
                )
            }
            // The body is read before the status check so error responses can be parsed too. A
            // failed read returns straight out of publishTrack and skips the payload check below.
            val rawBody = readCappedResponseBody(http, TAG, method).getOrElse { return Result.failure(it) }
            when {
                !http.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error (${http.status.value})")
                    val apiError = apiErrorForErrorBody(http.status.value, rawBody)
                    Result.failure(apiError)
                }
                // A 2xx with an empty body still fails, but it keeps the HTTP status so callers
                // can tell it apart from a transport error.
                rawBody.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = http.status.value,
                        )
                    )
                }
                else -> {
                    try {
                        val resp = decoder.decodeFromString(TrackNegotiationResponse.serializer(), rawBody)
                        SeldaroLogger.d(TAG, "$method: success")
                        Result.success(resp)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                status = http.status.value,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown before the broad catches below, which would otherwise turn a cancel into a
            // network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }.fold(
            onSuccess = { response ->
                runCatching {
                    // A decoded response without a payload fails with an IllegalStateException
                    // from error(), so success always carries a non-null payload.
                    response.payload
                        ?: error("$method: null payload (status=${response.status})")
                }
            },
            onFailure = { Result.failure(it) },
        )
    }
}

/** Request type sent when publishing a track. */
private const val SdpTypePublish = "publish"
