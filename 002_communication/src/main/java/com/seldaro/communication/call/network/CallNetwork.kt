/*
 * Sends the app's call-signalling REST requests: it starts, ends and fetches chat calls, creates
 * call sessions, and publishes, subscribes, renegotiates and stops media tracks. Each method
 * resolves its endpoint from SeldaroConfig, posts JSON through the shared seldaroClient and
 * decodes with the decoder inherited from BaseNetwork. The older callback methods hand onResult a
 * decoded value or null and only log failures. The Result methods whose handling is shown read a
 * size-capped body, check status before blankness, and map HTTP and transport failures to ApiError
 * kinds. Session and track methods then also unwrap a payload from the response envelope and fail
 * when it is null.
 */
package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.error.ApiError.Network
import com.seldaro.core.error.ApiError.Server
import com.seldaro.core.error.ApiError.Timeout
import com.seldaro.core.feature.call.model.CallSession
import com.seldaro.core.feature.call.network.CallSessionResponse
import com.seldaro.core.feature.call.network.CreateCallSessionRequest
import com.seldaro.core.feature.call.network.PublishTrackRequest
import com.seldaro.core.feature.call.network.RenegotiateRequest
import com.seldaro.core.feature.call.network.TrackNegotiationPayload
import com.seldaro.core.feature.call.network.TrackNegotiationResponse
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.EndCallResponse
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallResponse
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * Declares no fields of its own, so calls share no mutable state here; every method resolves its
 * endpoint per call and uses the client and decoder supplied by BaseNetwork.
 */
class CallNetwork : BaseNetwork(), ICallNetwork {

    companion object {
        /**
         * Shared call network singleton. It's a part of the Koin's `rootScope`
         */
        fun shared(): CallNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<CallNetwork>(CallNetwork::class)

        /**
         * Used as the log tag and passed to the shared body-reading and error-mapping helpers, so
         * their log lines carry the same tag.
         */
        private const val TAG = "CallNetwork"
        /**
         * Base for the chat-call endpoints only; the two-argument getRestApiEndPointFor pairs it
         * with "create", "retrieve" or PATH_END, while the session endpoints further down use a
         * different base.
         */
        private const val CALL_PATH = "/api/chat/call/"
        private const val PATH_END = "end"
    }

    /**
     * Interface entry point; it delegates to the overload below so both share one request path.
     */
    override suspend fun initiateCall(
        request: InitiateCallRequest,
        onResult: (InitiateCallResponse?) -> Unit,
    ) {
        // A new key is generated on each invocation, so two calls here never share a key; a caller
        // that wants to repeat one attempt under the same key must use the three-argument
        // overload.
        initiateCall(request, IdempotencyKey.fresh(), onResult)
    }

    /**
     * Core POST implementation. [idempotencyKey] is sent as the
     * `Idempotency-Key` header.
     */
    suspend fun initiateCall(
        request: InitiateCallRequest,
        idempotencyKey: String,
        onResult: (InitiateCallResponse?) -> Unit,
    ) {
        // Resolved before the try, so an exception from config lookup reaches the caller instead
        // of becoming onResult(null).
        val path = SeldaroConfig.shared().getRestApiEndPointFor(CALL_PATH, "create")
        try {
            val response = seldaroClient.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The whole body is read as text before the status is looked at, and unlike the Result
            // methods it is not size-capped.
            val responseString = response.bodyAsText()
            // Blankness is tested before status, so for example a 500 with an empty body logs this
            // warning rather than the HTTP error line; either way the callback receives null.
            if (responseString.isBlank()) {
                SeldaroLogger.w(TAG, "initiateCall: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "initiateCall: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding into a nullable type means a body that is the JSON literal null also
            // reaches the callback as null; a malformed body throws and is handled by the catch
            // below.
            val decoded = decoder.decodeFromString<InitiateCallResponse?>(responseString)
            onResult(decoded)
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Rethrown so that cancelling the caller's coroutine propagates instead of being
            // reported as a null result.
            throw e
        } catch (ex: Throwable) {
            // Every other failure, including decode errors and transport exceptions, ends here and
            // is reported to the callback as null with no error detail.
            SeldaroLogger.e(TAG, "initiateCall failed: ${ex.message}", ex)
            onResult(null)
        }
    }

    // ─── POST /end ────────────────────────────────────────────────────────────

    /**
     * Call signalling network: the endCall request flow posts the end-call request,
     * reads the response body and passes the decoded result to the callback.
     */
    override suspend fun endCall(request: EndCallRequest, onResult: (EndCallResponse?) -> Unit) {
        // Resolved outside the try, so a config failure propagates to the caller rather than
        // reaching onResult.
        val route = SeldaroConfig.shared().getRestApiEndPointFor(CALL_PATH, PATH_END)
        try {
            // A fresh Idempotency-Key is generated for each end request.
            val response: HttpResponse = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // Same order as initiateCall: body first, then a blank check, then the status check.
            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.w(TAG, "endCall: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "endCall: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Passes the nullable serializer explicitly, which has the same effect as the reified
            // nullable decode in initiateCall: a JSON null body yields null.
            onResult(
                decoder.decodeFromString(
                    EndCallResponse.serializer().nullable,
                    raw,
                ),
            )
        } catch (e: CancellationException) {
            // On the JVM this is the exception type coroutine cancellation uses, so cancellation
            // is rethrown rather than turned into onResult(null).
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "endCall failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * REST client for call requests. [retrieve] fetches call details over HTTP and
     * passes the decoded response, or null on any failure, to a callback.
     */
    override suspend fun retrieve(
        request: FetchCallRequest,
        onResult: (FetchCallResponse?) -> Unit
    ) {
        // Fetching call details is a POST that carries FetchCallRequest as its JSON body, not a
        // GET.
        val api = SeldaroConfig.shared().getRestApiEndPointFor(CALL_PATH, "retrieve")
        try {
            // Generated inside the try, and new for each invocation, so repeated retrieve calls
            // never share a key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(api) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            // A non-2xx response with an empty body is caught by this check first and logged as
            // blank, not as an HTTP error.
            if (text.isBlank()) {
                SeldaroLogger.w(TAG, "retrieve: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Nullable decode: a JSON null body gives the callback null, the same as the failure
            // paths.
            val decoded = decoder.decodeFromString<FetchCallResponse?>(text)
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Sends the request that starts a new call and turns the outcome into a Result,
    // mapping each kind of failure to an ApiError.
    override suspend fun initiateCallAsync(request: InitiateCallRequest): Result<InitiateCallResponse> {
        // A fresh key for this call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // Log label and helper argument; it matches the callback variant's name, so both styles
        // log under "initiateCall".
        val method = "initiateCall"
        return try {
            // The endpoint is resolved inside the try here, so a config failure is mapped to a
            // Network error instead of propagating.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(CALL_PATH, "create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured before the body is read so each error branch can attach it.
            val httpCode = response.status.value
            // getOrElse is inline, so this return exits initiateCallAsync directly with the read
            // failure, skipping the when and the outer catches.
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            when {
                // Status is checked before blankness: a 503 with an empty body goes to
                // apiErrorForErrorBody(503, "") and never becomes empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                // Only 2xx responses reach here; for example a 204 with no body fails as
                // Server("empty_response", …, 204).
                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                }
                else -> try {
                    // A non-nullable serializer is used, so a JSON null body throws and is
                    // reported below as decode_error rather than succeeding.
                    val decoded = decoder.decodeFromString(InitiateCallResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Keeps cancellation raised during decoding from being reported as
                    // decode_error.
                    throw e
                } catch (e: Exception) {
                    // Only Exception is caught here; a thrown Error escapes to the outer Throwable
                    // handler and is reported as network_error instead.
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is always rethrown before the typed handlers below.
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client itself throws for the status; the shared helper builds
            // the ApiError from that exception.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // Must stay ahead of the IOException handler, otherwise timeouts would be reported as
            // Network errors.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            // Covers connection and stream failures; the exception is kept as the cause and its
            // message is used when present.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Catch-all: any other failure, including config lookup errors thrown inside the try,
            // becomes a Network error with code network_error.
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * POST `/api/chat/call/end`. Rethrows [CancellationException]; every other
     * failure is mapped to a typed [ApiError] inside a [Result].
     */
    override suspend fun endCallAsync(request: EndCallRequest): Result<EndCallResponse> {
        // Fresh per call, sent as the `Idempotency-Key` header.
        val idempotencyKey = IdempotencyKey.fresh()
        // Same outcome mapping as initiateCallAsync, but the request is assembled by hand on an
        // HttpRequestBuilder.
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(CALL_PATH, PATH_END)
            // The builder is set up the same way as the post { } blocks elsewhere: method, URL,
            // JSON content type, key header and body.
            val builder = HttpRequestBuilder()
            builder.method = HttpMethod.Post
            builder.url(url)
            builder.contentType(ContentType.Application.Json)
            builder.header("Idempotency-Key", idempotencyKey)
            builder.setBody(request)
            // HttpStatement.execute sends the built request with the shared client and returns the
            // response whose status and body are read below.
            val resp = HttpStatement(builder, seldaroClient).execute()
            val status = resp.status.value
            // The body is read once, size-capped; a failed read is returned as is.
            val raw = readCappedResponseBody(resp, TAG, "endCall").getOrElse { return Result.failure(it) }
            // Non-2xx is handled before the blank check, so an error status with an empty body
            // still goes through apiErrorForErrorBody.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(TAG, "endCall: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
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
                // Reified non-nullable decode: a JSON null body throws and becomes decode_error.
                val decoded = decoder.decodeFromString<EndCallResponse>(raw)
                SeldaroLogger.d(TAG, "endCall: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                // Rethrown so cancellation during decoding is not reported as decode_error.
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
            throw ce
        } catch (e: ResponseException) {
            // The label "endCall" is passed on, so errors mapped from the exception are tagged
            // with the operation name.
            Result.failure(apiErrorForResponseException(e, TAG, "endCall"))
        } catch (e: HttpRequestTimeoutException) {
            // Ordered before the IOException handler so timeouts keep their own ApiError kind.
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
            // Anything not matched above, for example a failing config lookup or request
            // construction, becomes network_error.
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

    // Posts a fetch request with an idempotency key and maps the outcome to a Result.
    override suspend fun retrieveAsync(request: FetchCallRequest): Result<FetchCallResponse> {
        // Created before the try, one per call, and sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "retrieve"

        // Used as a statement: every branch below returns explicitly instead of yielding a value.
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(CALL_PATH, "retrieve")

            val response = seldaroClient
                .post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            // Status code captured first so both the 2xx and the error branches can attach it.
            val code = response.status.value
            // A failed capped read leaves retrieveAsync at once through this non-local return.
            val raw = readCappedResponseBody(response, TAG, method)
                .getOrElse { return Result.failure(it) }

            // 2xx envelope.
            if (response.status.isSuccess()) {
                // Blankness is only checked for 2xx; an error status with an empty body falls
                // through to the error mapping below.
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = code,
                        )
                    )
                }
                // The decode result is returned directly, so a success never reaches the error
                // logging after this block.
                return try {
                    val decoded = decoder.decodeFromString<FetchCallResponse>(raw)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Cancellation during decoding is rethrown so the caller's scope can cancel.
                    throw e
                } catch (e: Exception) {
                    // Body was 2xx but didn't match the declared response shape
                    // or the server returned a 2xx with a non-JSON body — surface
                    // a decode error rather than crashing.
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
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
            SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
            // Every status outside 200–299 lands here, for example a 409 with a JSON error body
            // becomes apiErrorForErrorBody(409, raw).
            return Result.failure(apiErrorForErrorBody(code, raw))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (t: ResponseException) {
            // Only reached when the client throws for an error status instead of returning the
            // response.
            return Result.failure(apiErrorForResponseException(t, TAG, method))
        } catch (t: HttpRequestTimeoutException) {
            // Caught ahead of IOException so a timeout is reported as Timeout rather than Network.
            SeldaroLogger.e(TAG, "$method timed out: ${t.message}", t)
            return Result.failure(ApiError.Timeout(message = t.message ?: "Request timed out", cause = t))
        } catch (t: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${t.message}", t)
            return Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network I/O error", cause = t))
        } catch (t: Throwable) {
            // Final fallback, which also covers failures while resolving the endpoint inside the
            // try.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Works in two stages: first the HTTP outcome is turned into a Result of the response
     * envelope, then the session payload is taken out of that envelope.
     */
    override suspend fun createSession(roomId: String): Result<CallSession> {
        // Uses the one-argument endpoint overload with its own base path, and the request sends no
        // Idempotency-Key header.
        val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions")
        // Holds either the decoded envelope or an ApiError failure; the payload is unwrapped
        // afterwards.
        val outcome: Result<CallSessionResponse> = try {
            val httpResponse = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                setBody(CreateCallSessionRequest(roomId = roomId))
            }

            // The status code and capped body are read from the raw
            // response regardless of status.
            val status = httpResponse.status.value
            // A failed read leaves createSession immediately through this non-local return,
            // bypassing the payload step below.
            val body = readCappedResponseBody(httpResponse, TAG, "createSession")
                .getOrElse { return Result.failure(it) }

            when {
                // Status is checked before blankness, as in the other Result methods.
                !httpResponse.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "createSession: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "createSession: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = status,
                        ),
                    )
                }
                else -> try {
                    // Decodes the whole envelope; whether it holds a session is checked only after
                    // the try.
                    val envelope = decoder.decodeFromString(CallSessionResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "createSession: success")
                    Result.success(envelope)
                } catch (e: CancellationException) {
                    // Rethrown so decoding never hides cancellation.
                    throw e
                } catch (e: Exception) {
                    // 2xx but the body doesn't match the DTO.
                    SeldaroLogger.e(TAG, "createSession: 2xx body failed to decode: ${e.message}", e)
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
            throw e
        } catch (e: ResponseException) {
            // Errors the client raises as exceptions are mapped by the shared helper and tagged
            // "createSession".
            Result.failure(apiErrorForResponseException(e, TAG, "createSession"))
        } catch (e: HttpRequestTimeoutException) {
            // This handler must stay above the IOException one so timeouts keep their own ApiError
            // kind.
            SeldaroLogger.e(TAG, "createSession timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "createSession I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "createSession failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }

        // isFailure guarantees exceptionOrNull is non-null, so !! cannot throw; the failure is
        // re-wrapped only to change the Result type from CallSessionResponse to CallSession.
        if (outcome.isFailure) return Result.failure(outcome.exceptionOrNull()!!)

        // Unwrap the payload; a missing payload is an error.
        return runCatching {
            // getOrThrow cannot throw here because failures already returned above.
            val envelope = outcome.getOrThrow()
            // A 2xx envelope with no payload fails with an IllegalStateException from error(),
            // carrying the envelope status in its message, rather than with an ApiError.
            envelope.payload ?: error("createSession: null payload (status=${envelope.status})")
        }
    }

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
        // Log label and helper argument for every branch of this method.
        val method = "publishTrack"
        // sessionId is interpolated into the path as given; publish and subscribe post to the same
        // tracks URL.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/tracks")
        return try {
            // Session endpoints send no Idempotency-Key header, unlike the chat-call endpoints
            // above.
            val http = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                // The type field is SdpTypePublish and the track's media kind is set; no remote
                // session id is sent, which sets this request apart from subscribeTrack's.
                setBody(
                    PublishTrackRequest(
                        sdp = sdp,
                        type = SdpTypePublish,
                        trackName = trackName,
                        mediaKind = kind,
                    )
                )
            }
            // This return exits publishTrack itself, so a read failure skips the fold below as
            // well as the when.
            val rawBody = readCappedResponseBody(http, TAG, method).getOrElse { return Result.failure(it) }
            when {
                // A 4xx or 5xx is turned into an ApiError from its body before the blank check,
                // matching the other Result methods.
                !http.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error (${http.status.value})")
                    val apiError = apiErrorForErrorBody(http.status.value, rawBody)
                    Result.failure(apiError)
                }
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
                        // Decodes the negotiation envelope; the payload itself is taken out in the
                        // fold below.
                        val resp = decoder.decodeFromString(TrackNegotiationResponse.serializer(), rawBody)
                        SeldaroLogger.d(TAG, "$method: success")
                        Result.success(resp)
                    } catch (e: CancellationException) {
                        // Cancellation during decoding is rethrown rather than reported as
                        // decode_error.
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
            throw e
        } catch (e: ResponseException) {
            // Exceptions the client raises for error statuses are mapped by the shared helper.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ordered before IOException so a timeout keeps its own ApiError kind.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            // Any remaining failure becomes network_error, keeping the throwable as the cause.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }.fold(
            onSuccess = { response ->
                runCatching {
                    // runCatching turns a missing payload into a failure holding an
                    // IllegalStateException whose message includes the envelope status; failures
                    // from the try pass through unchanged.
                    response.payload
                        ?: error("$method: null payload (status=${response.status})")
                }
            },
            onFailure = { Result.failure(it) },
        )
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
        // Same tracks endpoint as publishTrack; the two are told apart only by the request body.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/tracks")
        // Label used in the logs and passed to the shared helpers.
        val operationName = "subscribeTrack"
        val result: Result<TrackNegotiationResponse> = try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                // The type is "subscribe", and remoteSessionId goes into the body's sessionId
                // field, while the path carries the caller's own sessionId.
                setBody(
                    PublishTrackRequest(
                        sdp = sdp,
                        type = "subscribe",
                        trackName = trackName,
                        sessionId = remoteSessionId,
                    )
                )
            }
            // Captured before the body read so every error branch can report it.
            val httpCode = response.status.value
            // A failed body read is passed on unchanged
            val body = readCappedResponseBody(response, TAG, operationName).getOrElse { return Result.failure(it) }
            // Error status first, then blank body, then decode, the same order as the other Result
            // methods.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operationName: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operationName: blank response body")
                // Server, Timeout and Network are the ApiError subtypes imported directly, the
                // same types written as ApiError.Server elsewhere.
                Result.failure(Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = decoder.decodeFromString(TrackNegotiationResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$operationName: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Keeps cancellation raised while decoding from being reported as
                    // decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$operationName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached only when the client throws for the status instead of returning it.
            Result.failure(apiErrorForResponseException(e, TAG, operationName))
        } catch (e: HttpRequestTimeoutException) {
            // Handled before IOException so timeouts are reported as Timeout.
            SeldaroLogger.e(TAG, "$operationName timed out: ${e.message}", e)
            Result.failure(Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operationName I/O error: ${e.message}", e)
            Result.failure(Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$operationName failed: ${t.message}", t)
            Result.failure(Network("network_error", t.message ?: "Network request failed", t))
        }
        // mapCatching turns a null payload into an IllegalStateException failure, and also catches
        // anything else the transform throws; earlier failures pass through untouched.
        return result.mapCatching { it.payload ?: error("subscribeTrack: null payload (status=${it.status})") }
    }

    // Sends the new SDP for a running call session; the acknowledgement body is discarded.
    override suspend fun renegotiate(sessionId: String, sdp: String): Result<Unit> {
        // Renegotiation is a PUT to the session's renegotiate path, with no Idempotency-Key
        // header.
        val ep = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/renegotiate")
        // The decoded CallAckResponse from safeApiCall is reduced to Unit by map, so callers see
        // only success or the failure it carries.
        return safeApiCall<CallAckResponse>(TAG, "renegotiate", decoder) {
            seldaroClient.put(ep) {
                // Two statements on one line: the JSON content type and then the
                // RenegotiateRequest body.
                contentType(ContentType.Application.Json); setBody(RenegotiateRequest(sdp))
            }
        }.map { }
    }

    // Stops one track of a call session and turns the HTTP outcome,
    // including every failure, into a Result.
    override suspend fun stopTrack(sessionId: String, trackId: String): Result<Unit> {
        // Both sessionId and trackId are interpolated into the path as given.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/tracks/$trackId")
        val method = "stopTrack"
        val result: Result<CallAckResponse> = try {
            // A DELETE with no body or content type; its acknowledgement is still read and
            // decoded.
            val response = seldaroClient.delete(url)
            val httpCode = response.status.value
            // fold is used instead of an early return: a failed read becomes this method's result
            // and still passes through the map at the end.
            readCappedResponseBody(response, TAG, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        // Error status is handled before the blank check, so an empty error body
                        // still goes to apiErrorForErrorBody.
                        SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        // For example a 204 with no body fails here as empty_response, even though
                        // nothing needed to be returned.
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            // The body must decode as CallAckResponse for the stop to count as a
                            // success, even though the value is dropped later.
                            val decoded = decoder.decodeFromString(CallAckResponse.serializer(), body)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation during decoding propagates.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Only reached when the client throws for an error status.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // Caught before IOException, which it extends
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and stream failures are kept as the cause of a Network error.
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Final fallback; it also covers exceptions raised while building or sending the
            // DELETE.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
        // The decoded acknowledgement is dropped, and a failure, including a body-read failure
        // from the fold, passes through unchanged.
        return result.map { Unit }
    }
}

/** Request type sent when publishing a track. */
private const val SdpTypePublish = "publish"
