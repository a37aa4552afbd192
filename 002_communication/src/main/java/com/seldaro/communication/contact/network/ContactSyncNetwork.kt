/*
 * Calls the backend's contact REST routes through the shared Ktor client and turns each reply into
 * a decoded model or a failure signal. The three callback methods post JSON with an
 * Idempotency-Key header and read the body as text. They pass the decoded value to the callback,
 * or null for a blank body, a non-2xx status, a decode error or any thrown error.
 * syncContactsAsync posts to the same sync route but returns a Result, mapping each kind of
 * failure to an ApiError. Every method rethrows cancellation and resolves its endpoint from
 * SeldaroConfig on each call.
 */
package com.seldaro.communication.contact.network

import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.chat.message.network.MessageFindUserRequest
import com.seldaro.core.feature.chat.message.network.MessageFindUserResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class ContactSyncNetwork : IContactSyncNetwork {

    /**
     * Every response in this class is decoded with this shared configuration, so changing
     * AppJson.json changes how all of them parse.
     */
    private val json: Json = AppJson.json

    /**
     * [onResult] receives a [Participant] when the contact is a registered Seldaro user,
     * or `null` when they are not found or the call fails.
     */
    override suspend fun findUser(
        userId: String,
        mobile: String,
        dialCode: String,
        onResult: (Participant?) -> Unit
    ) {
        // The endpoint is built from a base path plus an operation name, and it is looked up again
        // on every call rather than cached.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/workforce/employee/",
            "FIND_USER"
        )
        val body = MessageFindUserRequest(userId, mobile, dialCode)

        try {
            // Each invocation generates its own key, so two calls with the same arguments send
            // different keys.
            val idemKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(body)
            }
            val bodyText = response.bodyAsText()
            // The blank check comes before the status check, so a failed response with an empty
            // body logs only this warning and never reaches the HTTP error branch.
            if (bodyText.isBlank()) {
                SeldaroLogger.w(TAG, "findUser: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "findUser: HTTP ${response.status.value}")
                // Throwing instead of calling onResult sends the non-2xx case into the catch-all
                // below, which logs a second time and delivers null, the same as any other
                // failure.
                throw IllegalStateException("Server returned ${response.status.value}")
            }
            val parsed: MessageFindUserResponse = json.decodeFromString(
                MessageFindUserResponse.serializer(), bodyText
            )
            val payload = parsed.payload
            if (payload != null) {
                // The Participant takes its userId from the response payload's id; the userId
                // argument is only sent in the request.
                onResult(Participant(userId = payload.id, displayName = payload.name, phoneNumber = payload.mobile))
            } else {
                SeldaroLogger.w(TAG, "findUser: payload is null")
                onResult(null)
            }
        } catch (c: CancellationException) {
            // On the JVM, coroutine cancellation is signalled with this exception type; without
            // this rethrow the Throwable branch would swallow cancellation and call onResult for a
            // cancelled job.
            throw c
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "findUser failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Posts [request] to the contact sync route; [onResult] receives `null` on any failure.
     */
    override suspend fun syncContacts(
        request: ContactSyncRequest,
        onResult: (ContactSyncResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/contact/",
            "sync"
        )

        try {
            val idemKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.w(TAG, "syncContacts: blank response body")
                onResult(null)
                return
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "syncContacts: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer turns a literal JSON null body into onResult(null) instead
            // of an exception; malformed JSON still throws and is caught below.
            val parsed = json.decodeFromString(
                ContactSyncResponse.serializer().nullable,
                bodyText
            )
            onResult(parsed)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "syncContacts failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Posts an empty JSON object (`{}`) to the contact list route.
     */
    override suspend fun listContacts(
        onResult: (ListContactsResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/contact/",
            "list"
        )

        try {
            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                // The empty object is sent as a raw string, with the content type declared as
                // JSON.
                setBody("{}")
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.w(TAG, "listContacts: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "listContacts: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val parsed = json.decodeFromString(
                ListContactsResponse.serializer().nullable,
                bodyText
            )
            onResult(parsed)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "listContacts failed: ${e.message}", e)
            onResult(null)
        }
    }

    suspend fun syncContactsAsync(
        request: ContactSyncRequest
    ): Result<ContactSyncResponse> {
        // The key is created outside the try, so a single invocation has exactly one key.
        val idemKey = IdempotencyKey.fresh()
        val method = "syncContacts"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/contact/",
                "sync"
            )

            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val httpCode = response.status.value

            // The body is read through readCappedResponseBody, which returns a Result rather than
            // throwing.
            val bodyResult = readCappedResponseBody(response, TAG, method)
            // onFailure is inline, so this return leaves syncContactsAsync directly with the
            // helper's failure.
            bodyResult.onFailure { return Result.failure(it) }
            val bodyText = bodyResult.getOrThrow()

            // Unlike the callback variants, status is checked before blankness here. A non-2xx
            // empty body goes to apiErrorForErrorBody with blank text; only a 2xx blank body
            // becomes empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode
                    )
                )
            }

            // This inner try keeps decode failures of a successful body apart from transport
            // errors. They are reported as ApiError.Server with code decode_error and the real
            // status instead of falling into the outer network branches.
            try {
                val parsed = json.decodeFromString(ContactSyncResponse.serializer(), bodyText)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpCode
                    )
                )
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Anything not matched above ends up here, including a failure in the endpoint lookup,
            // and is reported as ApiError.Network with code network_error.
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    companion object {
        /**
         * Tag passed to the logger and to the shared REST helpers, so their log lines are
         * attributed to this class.
         */
        private const val TAG = "ContactSyncNetwork"

        fun shared(): ContactSyncNetwork {
            // Resolves the instance from the Koin root scope; Koin throws if no ContactSyncNetwork
            // definition is registered. Whether callers share one instance depends on how it is
            // declared in the module.
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }
}
