package com.seldaro.communication.job.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.job.network.CreateJobRequest
import com.seldaro.core.feature.job.network.CreateJobResponse
import com.seldaro.core.feature.job.network.RetrieveJobRequest
import com.seldaro.core.feature.job.network.RetrieveJobResponse
import com.seldaro.core.feature.job.network.UpdateJobRequest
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
import org.koin.mp.KoinPlatform

/**
 * REST client for Job operations: create, update, retrieve, delete.
 *
 * The callback methods deliver their outcome via `onResult` and rethrow only
 * cancellation. Routes come from [SeldaroConfig]; POSTs carry
 * `Content-Type: application/json` and a fresh `Idempotency-Key` per call.
 * The Async variants return a [Result] whose failures are typed API errors.
 */
class JobNetwork : BaseNetwork(), IJobNetwork {

    companion object {
        /** Resolves the shared instance from Koin. */
        fun shared(): JobNetwork =
            KoinPlatform.getKoin().get()
    }

    /**
     * Creates a new Job. Rethrows only cancellation — otherwise the outcome is
     * delivered via the callback: the decoded [CreateJobResponse] on success, or
     * `null` on a blank body, non-2xx status, transport error, timeout or
     * undecodable body.
     */
    override suspend fun create(
        request: CreateJobRequest,
        onResult: (CreateJobResponse?) -> Unit
    ) {
        // The route is resolved outside the try, so an exception here reaches the caller and
        // onResult is not invoked.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/job/", "create")
        try {
            // A new key is made on every invocation, so calling this method again sends a
            // different key; only the one request built below carries it.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val body = response.bodyAsText()
            // The blank check runs before the status check, so a non-2xx reply with an empty body
            // is logged as a blank-body warning, not as an HTTP error.
            if (body.isBlank()) {
                SeldaroLogger.w("JobNetwork", "create: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("JobNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoding to a nullable type means a body of JSON null yields a null callback even on
            // a 2xx status; a body that fails to decode goes to the catch below.
            onResult(decoder.decodeFromString<CreateJobResponse?>(body))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("JobNetwork", "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Updates an existing Job. Rethrows only cancellation — otherwise the outcome
     * is delivered via the callback: the decoded [CreateJobResponse] on success,
     * or `null` on a blank body, non-2xx status, transport error, timeout or
     * undecodable body.
     */
    override suspend fun update(
        request: UpdateJobRequest,
        onResult: (CreateJobResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/job/", "update")
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.w("JobNetwork", "update: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("JobNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Update replies are decoded into the same response type that create uses.
            onResult(decoder.decodeFromString<CreateJobResponse?>(body))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("JobNetwork", "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Retrieves jobs. Rethrows only cancellation — otherwise the outcome is
     * delivered via the callback: the decoded [RetrieveJobResponse] on success,
     * or `null` on a blank body, non-2xx status, transport error, timeout or
     * undecodable body.
     */
    override suspend fun retrieve(
        request: RetrieveJobRequest,
        onResult: (RetrieveJobResponse?) -> Unit
    ) {
        // Retrieve is sent as a POST with the request as its JSON body, like the other operations.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/job/", "retrieve")
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.w("JobNetwork", "retrieve: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("JobNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            onResult(decoder.decodeFromString<RetrieveJobResponse?>(body))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("JobNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Deletes jobs. Rethrows only cancellation — otherwise the outcome is
     * delivered via the callback: a non-null [DeleteJobResponse] for a 2xx
     * response with a non-blank body (a default one if the body can't be
     * decoded), or `null` on a blank body, non-2xx status, transport error or
     * timeout.
     */
    override suspend fun delete(
        request: DeleteJobRequest,
        onResult: (DeleteJobResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/job/", "delete")
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.w("JobNetwork", "delete: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("JobNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A 2xx body that can't be decoded still counts as success.
            val decoded = runCatching {
                // Decoding is non-nullable and wrapped in runCatching, so a decode error stays
                // here and never reaches the outer catch or its error log.
                decoder.decodeFromString<DeleteJobResponse>(body)
            }.getOrNull() ?: DeleteJobResponse()
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("JobNetwork", "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    // region Async API (typed ApiError taxonomy)

    suspend fun createAsync(request: CreateJobRequest): Result<CreateJobResponse> {
        // The key is created once, outside the block, so each run of the block sends this same
        // key.
        val idempotencyKey = IdempotencyKey.fresh()

        return safeApiCall("JobNetwork", "create", decoder) {
            // The route is looked up inside the block, each time the block runs, rather than once
            // per call.
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/job/", "create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    suspend fun retrieveAsync(request: RetrieveJobRequest): Result<RetrieveJobResponse> {
        val idempotencyKey = IdempotencyKey.fresh()

        return safeApiCall("JobNetwork", "retrieve", decoder) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/job/", "retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    // endregion
}
