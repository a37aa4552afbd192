/*
 * Sends profile fetch and profile update requests as JSON POSTs to endpoints resolved from
 * SeldaroConfig, and decodes the replies into core response types. Each operation has two forms.
 * The callback forms (retrieve, update) report any failure as a null result, and the Result forms
 * (retrieveAsync, updateAsync) map failures to ApiError variants. Every call attaches a fresh
 * Idempotency-Key header, reads the body as text and decodes it with the decoder inherited from
 * BaseNetwork. Coroutine cancellation is rethrown rather than reported.
 */
package com.seldaro.communication.profile.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.auth.network.GetUserResponse
import com.seldaro.core.feature.profile.network.UpdateProfileRequest
import com.seldaro.core.feature.profile.network.UpdateProfileResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Only the callback methods override IProfileNetwork members, so the Result-returning methods are
 * reachable only through the concrete type.
 */
class ProfileNetwork : BaseNetwork(), IProfileNetwork {

    override suspend fun retrieve(
        request: GetUserRequest,
        onResult: (GetUserResponse?) -> Unit
    ) {
        // This is resolved outside runCatching, so an exception from the endpoint lookup reaches
        // the caller instead of becoming onResult(null); retrieveAsync resolves it inside its try
        // instead.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "GET_USER")
        runCatching {
            // A new key is generated on every invocation, so calling retrieve again with the same
            // request sends a different Idempotency-Key.
            val idempotencyKey = IdempotencyKey.fresh()

            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val body = response.bodyAsText()
            // Blankness is checked before status here, so a 404 with an empty body logs only a
            // warning and yields null without the HTTP error log; retrieveAsync checks status
            // first.
            if (body.isBlank()) {
                SeldaroLogger.w("ProfileNetwork", "retrieve: blank response body")
                onResult(null)
                return@runCatching
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProfileNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return@runCatching
            }

            // The nullable serializer lets a literal null body decode to null, which is passed on
            // as a null result; malformed JSON throws into onFailure below.
            onResult(decoder.decodeFromString(GetUserResponse.serializer().nullable, body))
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // Every failure other than cancellation ends here, including network and decode
            // errors; cancellation is rethrown on the line above so the coroutine still stops.
            SeldaroLogger.e("ProfileNetwork", "retrieve failed: ${throwable.message}", throwable)
            onResult(null)
        }
    }

    override suspend fun update(
        request: UpdateProfileRequest,
        onResult: (UpdateProfileResponse?) -> Unit
    ) {
        // This follows the same flow as retrieve, using the profile endpoint and
        // UpdateProfileResponse, with the same blank-before-status order and the endpoint lookup
        // again outside runCatching.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/profile/", "UPDATE_PROFILE")
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()

            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.w("ProfileNetwork", "update: blank response body")
                onResult(null)
                return@runCatching
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProfileNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return@runCatching
            }

            // As in retrieve, a literal null body becomes a null result, and undecodable JSON goes
            // to onFailure.
            onResult(decoder.decodeFromString(UpdateProfileResponse.serializer().nullable, body))
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e("ProfileNetwork", "update failed: ${throwable.message}", throwable)
            onResult(null)
        }
    }

    /**
     * Succeeds only for a 2xx, non-blank body that decodes to a non-null GetUserResponse; every
     * other outcome becomes a Result.failure carrying an ApiError, except cancellation, which is
     * rethrown.
     */
    suspend fun retrieveAsync(request: GetUserRequest): Result<GetUserResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "ProfileNetwork"
        val logMethod = "retrieve"
        return try {
            // Because this lookup is inside the try, a failure here maps to ApiError.Network
            // through the final Throwable branch.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "GET_USER")
            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The helper returns a Result; getOrElse returns its failure from retrieveAsync
            // unchanged, so read errors skip all the checks below.
            val body = readCappedResponseBody(response, logTag, logMethod).getOrElse {
                return Result.failure(it)
            }

            // Status is checked before blankness, so a 503 with an empty body becomes
            // apiErrorForErrorBody(503, "") rather than empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$logMethod: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // Only a 2xx reaches this check; for example, a 204 with no body fails as
            // ApiError.Server "empty_response" with status 204.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$logMethod: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                // With the non-null serializer, a body of null or JSON lacking required fields
                // throws and becomes a decode_error that carries the 2xx status code.
                val decoded = decoder.decodeFromString(GetUserResponse.serializer(), body)
                SeldaroLogger.d(logTag, "$logMethod: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$logMethod: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException arrives only if the client itself rejects non-2xx statuses;
            // otherwise the isSuccess check above handles them. The shared helper receives the tag
            // and method name for its mapping.
            Result.failure(apiErrorForResponseException(e, logTag, logMethod))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException subtype, so this branch must stay ahead
            // of the IOException branch for timeouts to map to ApiError.Timeout.
            SeldaroLogger.e(logTag, "$logMethod timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$logMethod I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Any remaining throwable, such as an endpoint lookup failure, is reported as
            // network_error with a fallback message when it has none.
            SeldaroLogger.e(logTag, "$logMethod failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Mirrors retrieveAsync for the profile endpoint, with the same check order and error mapping,
     * decoding into UpdateProfileResponse.
     */
    suspend fun updateAsync(request: UpdateProfileRequest): Result<UpdateProfileResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "ProfileNetwork"
        val logMethod = "update"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/profile/", "UPDATE_PROFILE")
            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val body = readCappedResponseBody(response, logTag, logMethod).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$logMethod: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$logMethod: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val decoded = decoder.decodeFromString(UpdateProfileResponse.serializer(), body)
                SeldaroLogger.d(logTag, "$logMethod: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$logMethod: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, logMethod))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$logMethod timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$logMethod I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(logTag, "$logMethod failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    companion object {
        /**
         * Resolves ProfileNetwork from the global Koin container. Koin throws if no definition is
         * registered, and whether repeated calls share one instance depends on how that definition
         * is declared.
         */
        fun shared(): ProfileNetwork = KoinPlatform.getKoin().get<ProfileNetwork>()
    }
}
