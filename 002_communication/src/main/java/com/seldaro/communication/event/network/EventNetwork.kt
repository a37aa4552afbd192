/*
 * Sends event create, update, retrieve, RSVP and delete requests to the event REST endpoints as
 * JSON POSTs, in two calling styles. The callback methods resolve an endpoint, attach a newly
 * generated idempotency key, and check the body and then the status before decoding. They pass
 * either the parsed response or null to onResult; only cancellation, which is rethrown, and errors
 * from the endpoint lookup escape without a callback. The Result-returning methods build the same
 * request but hand the response to the shared safeApiCall helper together with the inherited
 * decoder.
 */
package com.seldaro.communication.event.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.event.network.CreateEventRequest
import com.seldaro.core.feature.event.network.CreateEventResponse
import com.seldaro.core.feature.event.network.RetrieveEventRequest
import com.seldaro.core.feature.event.network.RetrieveEventResponse
import com.seldaro.core.feature.event.network.RsvpEventRequest
import com.seldaro.core.feature.event.network.UpdateEventRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

class EventNetwork : BaseNetwork(), IEventNetwork {

    companion object {
        /**
         * Fetches the instance from the SeldaroKoin container instead of constructing one, so
         * callers get whatever that container is set up to provide.
         */
        fun shared(): EventNetwork {
            return SeldaroKoin.get()
        }
    }

    // -------------------------------------------------------------------------
    // Kotlin coroutine callback shims
    // -------------------------------------------------------------------------

    override suspend fun create(request: CreateEventRequest, onResult: (CreateEventResponse?) -> Unit) {
        // This lookup runs before the try, so if it throws, the exception reaches the caller and
        // onResult is never invoked.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "create")

        try {
            // Each call generates its own key, so calling create twice with the same request sends
            // two different keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val raw = response.bodyAsText()
            // The blank check comes before the status check. A 500 with an empty body therefore
            // logs only this warning and never the HTTP error line.
            if (raw.isBlank()) {
                SeldaroLogger.w("EventNetwork", "create: blank response body")
                onResult(null)
                return
            }

            // isSuccess accepts codes from 200 to 299. A 404 with a JSON error body stops here and
            // its body is not decoded.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EventNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer makes a body that is the JSON literal null decode to null.
            // That reaches onResult the same way a failure does.
            val parsed = decoder.decodeFromString(
                CreateEventResponse.serializer().nullable,
                raw,
            )
            onResult(parsed)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("EventNetwork", "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Follows the same steps as create and decodes into the same CreateEventResponse type.
     */
    override suspend fun update(request: UpdateEventRequest, onResult: (CreateEventResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "update")

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.w("EventNetwork", "update: blank response body")
                onResult(null)
                return
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EventNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val parsed = decoder.decodeFromString(
                CreateEventResponse.serializer().nullable,
                raw,
            )
            onResult(parsed)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("EventNetwork", "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Retrieval is also a POST that carries an idempotency key, because the request object goes in
     * the body.
     */
    override suspend fun retrieve(request: RetrieveEventRequest, onResult: (RetrieveEventResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "retrieve")

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.w("EventNetwork", "retrieve: blank response body")
                onResult(null)
                return
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EventNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val parsed = decoder.decodeFromString(
                RetrieveEventResponse.serializer().nullable,
                raw,
            )
            onResult(parsed)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("EventNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Has the same flow and result type as create; only the endpoint name and request type differ.
     */
    override suspend fun rsvp(request: RsvpEventRequest, onResult: (CreateEventResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "rsvp")

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.w("EventNetwork", "rsvp: blank response body")
                onResult(null)
                return
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EventNetwork", "rsvp: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val parsed = decoder.decodeFromString(
                CreateEventResponse.serializer().nullable,
                raw,
            )
            onResult(parsed)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("EventNetwork", "rsvp failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Unlike the other callback methods, a 2xx response with a non-blank body always produces a
     * non-null result here.
     */
    override suspend fun delete(request: DeleteEventRequest, onResult: (CreateEventResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "delete")

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.w("EventNetwork", "delete: blank response body")
                onResult(null)
                return
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EventNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // An undecodable 2xx body still reports success with an empty response.
            val parsed = runCatching {
                // This serializer is not nullable, so a body of literal null throws and falls back
                // to the default. Because runCatching absorbs the error, the outer catch does not
                // log it.
                decoder.decodeFromString(CreateEventResponse.serializer(), raw)
            }.getOrNull()
            // For example, a 200 with the body "ok" fails to decode and is delivered as a
            // default-constructed CreateEventResponse.
            onResult(parsed ?: CreateEventResponse())
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("EventNetwork", "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    // -------------------------------------------------------------------------
    // Result<T> suspend API
    // -------------------------------------------------------------------------

    suspend fun createAsync(request: CreateEventRequest): Result<CreateEventResponse> {
        // The key is created once, outside the block given to safeApiCall, so every run of that
        // block sends the same key.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall("EventNetwork", "create", decoder) {
            // The endpoint is resolved inside the block, so a failing lookup is raised wherever
            // safeApiCall runs the block, not before the call.
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Same pattern as createAsync, using the retrieve endpoint; the result type is taken from the
     * declared return type.
     */
    suspend fun retrieveAsync(request: RetrieveEventRequest): Result<RetrieveEventResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall("EventNetwork", "retrieve", decoder) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Shares the create response type, as the callback rsvp does.
     */
    suspend fun rsvpAsync(request: RsvpEventRequest): Result<CreateEventResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall("EventNetwork", "rsvp", decoder) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "rsvp")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Receives no fallback for an undecodable body; whatever safeApiCall does with the decoder
     * decides the result.
     */
    suspend fun deleteAsync(request: DeleteEventRequest): Result<CreateEventResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall("EventNetwork", "delete", decoder) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/event/", "delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }
}
