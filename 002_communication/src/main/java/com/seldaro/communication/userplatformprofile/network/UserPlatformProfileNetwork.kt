/*
 * Sends platform-profile create and retrieve calls as JSON POSTs to one REST path and turns every
 * outcome into a Result of PlatformProfileResponse. Both methods take the same route: resolve the
 * URL from config, post with a fresh idempotency key, read the body through a capped reader, then
 * branch on read failure, non-2xx status, blank body or decode result. Every exception except
 * cancellation is mapped by type to an ApiError; cancellation is rethrown. The two methods keep no
 * state between calls and differ only in the endpoint key and the operation name used in logs and
 * error mapping.
 */
package com.seldaro.communication.userplatformprofile.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.PlatformProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Implements IUserPlatformProfileNetwork on BaseNetwork; the companion's shared() hands out the
 * Koin-registered instance rather than building a new one.
 */
public class UserPlatformProfileNetwork
    : BaseNetwork(),
    IUserPlatformProfileNetwork {

    public companion object {
        /** Returns the instance registered in the Koin root scope. */
        public fun shared(): UserPlatformProfileNetwork = SeldaroKoin.get()
    }

    // Resolves to success only when a 2xx response has a non-blank body that decodes as
    // PlatformProfileResponse; every other path ends in a failure, usually an ApiError.
    override suspend fun createAsync(request: CreatePlatformProfileRequest): Result<PlatformProfileResponse> {
        // A new key is made on each call, so calling createAsync twice sends two different
        // Idempotency-Key values.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "UserPlatformProfileNetwork"
        val operation = "create"
        return try {
        // The URL is resolved inside try so that a configuration error surfaces as a Failure.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/profile/platform/",
            "CREATE_PLATFORM_PROFILE"
        )
        // Non-2xx statuses can arrive either as a returned response, checked below, or as a thrown
        // ResponseException caught at the end; both paths end as ApiError failures.
        val response: HttpResponse = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }

        val statusCode = response.status.value
        // The body is read before the status is checked, so error responses also pass through the
        // size cap.
        val rawBodyResult = readCappedResponseBody(
            response,
            logTag,
            operation
        )
        val rawBodyThrowable = rawBodyResult.exceptionOrNull()
        if (rawBodyThrowable != null) {
            // A read failure is returned as it is, without being wrapped in an ApiError.
            Result.failure(rawBodyThrowable)
        } else {
            // getOrThrow cannot throw here because the failure case was handled just above.
            val rawBody = rawBodyResult.getOrThrow()
            // Status is checked before blankness, so a 500 with an empty body goes to
            // apiErrorForErrorBody(500, "") rather than to empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            } else if (rawBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = statusCode
                    )
                )
            } else {
                // A 2xx body that fails to decode becomes a decode_error failure
                // rather than an escaping exception.
                try {
                    val typedResult = decoder.decodeFromString(
                        deserializer = PlatformProfileResponse.serializer(),
                        string = rawBody
                    )
                    SeldaroLogger.d(logTag, "$operation: success")
                    Result.success(typedResult)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${error.message}", error)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${error.message}",
                            status = statusCode
                        )
                    )
                }
            }
        }
        } catch (cancellation: CancellationException) {
            // Cancellation must propagate to the caller's coroutine rather than become a
            // Result.failure, or the cancelled job would see a network_error instead.
            throw cancellation
        } catch (responseException: ResponseException) {
            // Mapping of the thrown status error is left to apiErrorForResponseException, which
            // also gets the tag and operation for its logging.
            Result.failure(apiErrorForResponseException(responseException, logTag, operation))
        } catch (timeout: HttpRequestTimeoutException) {
            // This handler comes before the IOException one, so a request timeout is reported as
            // ApiError.Timeout instead of a general I/O error.
            SeldaroLogger.e(logTag, "$operation timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (io: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${io.message}", io)
            // A null exception message falls back to a fixed text, so the ApiError message is
            // never null.
            Result.failure(ApiError.Network(code = "network_error", message = io.message ?: "Network I/O error", cause = io))
        } catch (throwable: Throwable) {
            // This handler takes any Throwable left, including config lookup failures from inside
            // the try, and reports it as network_error with the original as cause.
            SeldaroLogger.e(logTag, "$operation failed: ${throwable.message}", throwable)
            Result.failure(ApiError.Network(code = "network_error", message = throwable.message ?: "Network request failed", cause = throwable))
        }
    }

    // Mirrors createAsync step for step; only the endpoint key RETRIEVE_PLATFORM_PROFILE and the
    // operation name retrieve differ, and retrieval is also sent as a POST with the request as its
    // JSON body.
    override suspend fun retrieveAsync(request: RetrievePlatformProfileRequest): Result<PlatformProfileResponse> {
        // A fresh key is made on each retrieval call as well.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "UserPlatformProfileNetwork"
        val operation = "retrieve"
        return try {
        // The URL is resolved inside try so that a configuration error surfaces as a Failure.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/profile/platform/",
            "RETRIEVE_PLATFORM_PROFILE"
        )
        val response: HttpResponse = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }

        val statusCode = response.status.value
        val rawBodyResult = readCappedResponseBody(
            response,
            logTag,
            operation
        )
        val rawBodyThrowable = rawBodyResult.exceptionOrNull()
        if (rawBodyThrowable != null) {
            // As in create, a capped-read failure passes through unchanged.
            Result.failure(rawBodyThrowable)
        } else {
            val rawBody = rawBodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($statusCode)")
                // Example: a 404 with an error body becomes apiErrorForErrorBody(404, body) before
                // any blank check.
                Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            } else if (rawBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = statusCode
                    )
                )
            } else {
                // A 2xx body that fails to decode becomes a decode_error failure
                // rather than an escaping exception.
                try {
                    // Decoding happens only for non-blank 2xx bodies; a malformed body becomes
                    // decode_error carrying the HTTP status.
                    val typedResult = decoder.decodeFromString(
                        deserializer = PlatformProfileResponse.serializer(),
                        string = rawBody
                    )
                    SeldaroLogger.d(logTag, "$operation: success")
                    Result.success(typedResult)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${error.message}", error)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${error.message}",
                            status = statusCode
                        )
                    )
                }
            }
        }
        } catch (cancellation: CancellationException) {
            // Same rethrow as in create, kept first so the broader handlers below never catch
            // cancellation.
            throw cancellation
        } catch (responseException: ResponseException) {
            Result.failure(apiErrorForResponseException(responseException, logTag, operation))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (io: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${io.message}", io)
            Result.failure(ApiError.Network(code = "network_error", message = io.message ?: "Network I/O error", cause = io))
        } catch (throwable: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${throwable.message}", throwable)
            // Any remaining error becomes network_error, with a fixed message when the throwable
            // has none.
            Result.failure(ApiError.Network(code = "network_error", message = throwable.message ?: "Network request failed", cause = throwable))
        }
    }

}
