/*
 * Sends chat-message create, update, retrieve, delete and mark-read requests as JSON POSTs to
 * endpoints under "/api/chat/message/", with each URL resolved per call through SeldaroConfig. The
 * callback methods share one flow: build the URL, post, read the body as text, reject a blank body
 * and then a non-2xx status, decode, and pass either the decoded value or null to onResult.
 * Coroutine cancellation is rethrown, and any other failure becomes a logged null (or false for
 * markRead). The Async methods send the same requests through safeApiCall and return a Result
 * instead. The HttpClient comes from a provider called on each request, and all methods share the
 * decoder inherited from BaseNetwork.
 */
package com.seldaro.communication.message.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.feature.chat.message.network.CreateMessageResponse
import com.seldaro.core.feature.chat.message.network.FetchBusinessMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageResponse
import com.seldaro.core.feature.chat.message.network.MarkReadRequest
import com.seldaro.core.feature.chat.message.network.UpdateMessageRequest
import com.seldaro.core.feature.chat.message.network.UpdateMessageResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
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
import java.util.concurrent.CancellationException

/**
 * Used as the log tag for every message here, and passed to safeApiCall so the Async forms log
 * under the same tag.
 */
private const val TAG = "MessageNetwork"

/**
 * Message network client over the shared [seldaroClient]. Requests are sent as JSON and
 * responses are decoded with [BaseNetwork.getDecoder]; most calls carry a fresh
 * `Idempotency-Key` header.
 */
class MessageNetwork(
	private val client: () -> HttpClient = { seldaroClient },
) : BaseNetwork(), IMessageNetwork {

	companion object {
		/**
		 * Resolves the instance from the global Koin container, so Koin must already be started
		 * with a MessageNetwork definition registered, or the lookup throws.
		 */
		fun shared(): MessageNetwork {
			return KoinPlatform.getKoin().get<MessageNetwork>()
		}
	}

	// Interface entry point: generates a new key on every call, so two calls with the same request
	// are sent with different Idempotency-Key values.
	override suspend fun createMessage(request: CreateMessageRequest, onResult: (CreateMessageResponse?) -> Unit) =
		createMessage(request, IdempotencyKey.fresh(), onResult)

	// Overload that takes the key from the caller, so a caller that sends a request again with the
	// same key sends the same header both times.
	suspend fun createMessage(
		request: CreateMessageRequest,
		idempotencyKey: String,
		onResult: (CreateMessageResponse?) -> Unit,
	) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "create")
		try {
			// `client` is a provider that is invoked on every request, so each call uses whatever
			// `seldaroClient` returns at that moment.
			val response: HttpResponse = client().post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val raw = response.bodyAsText()
			// The blank check runs before the status check, so a non-2xx response with an empty
			// body is logged as "blank response body" rather than with its HTTP code.
			if (raw.isBlank()) {
				SeldaroLogger.w(TAG, "createMessage: blank response body")
				onResult(null)
				return
			}
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "createMessage: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			// Decoding uses the nullable serializer, so a 2xx body that is the JSON literal null
			// reaches onResult as null, the same value used for failures.
			onResult(decoder.decodeFromString(CreateMessageResponse.serializer().nullable, raw))
		} catch (c: CancellationException) {
			throw c
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "createMessage failed: ${t.message}", t)
			onResult(null)
		}
	}

	override suspend fun updateMessage(
		request: UpdateMessageRequest,
		onResult: (UpdateMessageResponse?) -> Unit,
	) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "update")
		try {
			val response: HttpResponse = client().post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", IdempotencyKey.fresh())
				setBody(request)
			}
			val raw = response.bodyAsText()
			if (raw.isBlank()) {
				SeldaroLogger.w(TAG, "updateMessage: blank response body")
				onResult(null)
				return
			}
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "updateMessage: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			// The logic matches createMessage: blank body, non-2xx status and thrown errors all
			// end in onResult(null), so the callback cannot tell these cases apart.
			onResult(decoder.decodeFromString(UpdateMessageResponse.serializer().nullable, raw))
		} catch (c: CancellationException) {
			throw c
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "updateMessage failed: ${t.message}", t)
			onResult(null)
		}
	}

	// This overload and the one below post different request types to the same "retrieve"
	// endpoint, and both decode the reply as FetchMessageResponse.
	override suspend fun retrieve(
		request: FetchBusinessMessageRequest,
		onResult: (FetchMessageResponse?) -> Unit,
	) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "retrieve")
		try {
			val response: HttpResponse = client().post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", IdempotencyKey.fresh())
				setBody(request)
			}
			val raw = response.bodyAsText()
			if (raw.isBlank()) {
				SeldaroLogger.w(TAG, "retrieve(business): blank response body")
				onResult(null)
				return
			}
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			onResult(decoder.decodeFromString(FetchMessageResponse.serializer().nullable, raw))
		} catch (c: CancellationException) {
			throw c
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
			onResult(null)
		}
	}

	override suspend fun retrieve(
		request: FetchMessageRequest,
		onResult: (FetchMessageResponse?) -> Unit,
	) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "retrieve")
		try {
			val response: HttpResponse = client().post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", IdempotencyKey.fresh())
				setBody(request)
			}
			val raw = response.bodyAsText()
			if (raw.isBlank()) {
				SeldaroLogger.w(TAG, "retrieve(user): blank response body")
				onResult(null)
				return
			}
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			onResult(decoder.decodeFromString(FetchMessageResponse.serializer().nullable, raw))
		} catch (c: CancellationException) {
			throw c
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
			onResult(null)
		}
	}

	// Unlike the other calls, a 2xx reply yields a non-null result even when its body does not
	// decode, and the result type is CreateMessageResponse.
	override suspend fun delete(request: DeleteMessageRequest, onResult: (CreateMessageResponse?) -> Unit) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "delete")
		try {
			val response: HttpResponse = client().post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", IdempotencyKey.fresh())
				setBody(request)
			}
			val raw = response.bodyAsText()
			if (raw.isBlank()) {
				SeldaroLogger.w(TAG, "delete: blank response body")
				onResult(null)
				return
			}
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			onResult(runCatching {
				// The serializer here is non-nullable, so a body of the JSON literal null fails to
				// decode and falls through to the fallback response below.
				decoder.decodeFromString(CreateMessageResponse.serializer(), raw)
			}.getOrElse {
				// A 2xx body that does not decode still counts as a successful delete.
				CreateMessageResponse("SUCCESS", "deleted", "")
			})
		} catch (c: CancellationException) {
			throw c
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
			onResult(null)
		}
	}

	// Sends no Idempotency-Key header and never reads the body, so the callback receives true for
	// any 2xx status and false otherwise.
	suspend fun markRead(
		request: MarkReadRequest,
		onResult: (Boolean) -> Unit,
	) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "markRead")
		try {
			val response: HttpResponse = client().post(url) {
				contentType(ContentType.Application.Json)
				setBody(request)
			}
			// The result is based only on the status; a 2xx reply with an empty or unexpected body
			// still reports true.
			onResult(response.status.isSuccess())
		} catch (c: CancellationException) {
			throw c
		} catch (t: Throwable) {
			// Read receipts are best-effort: a failure is logged and reported as false.
			SeldaroLogger.e(TAG, "markRead failed: ${t.message}", t)
			onResult(false)
		}
	}

	// ---- Result<T> forms of the calls above, for callers outside the onResult-callback contract. ----

	suspend fun createMessageAsync(request: CreateMessageRequest): Result<CreateMessageResponse> {
		// The key is fixed before the request block is built, so every run of the block sends this
		// one value, while each call to the method gets a new one.
		val idempotencyKey = IdempotencyKey.fresh()
		// Error handling, logging and decoding into the declared result type are left to
		// safeApiCall; this block only builds and sends the POST.
		return safeApiCall(TAG, "createMessage", decoder) {
			// The endpoint is resolved inside the block each time it runs, unlike the callback
			// forms, which resolve it once before the try.
			client().post(SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "create")) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
		}
	}

	suspend fun updateMessageAsync(request: UpdateMessageRequest): Result<UpdateMessageResponse> {
		val idempotencyKey = IdempotencyKey.fresh()
		return safeApiCall(TAG, "updateMessage", decoder) {
			client().post(SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "update")) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
		}
	}

	// Same endpoint and response type as the FetchMessageRequest overload below; only the body
	// type posted differs.
	suspend fun retrieveAsync(request: FetchBusinessMessageRequest): Result<FetchMessageResponse> {
		val idempotencyKey = IdempotencyKey.fresh()
		return safeApiCall(TAG, "retrieve", decoder) {
			client().post(SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "retrieve")) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
		}
	}

	// The call is labelled "retrieve" in the same way as the business overload, so log lines from
	// safeApiCall do not show which request type was sent.
	suspend fun retrieveAsync(request: FetchMessageRequest): Result<FetchMessageResponse> {
		val idempotencyKey = IdempotencyKey.fresh()
		return safeApiCall(TAG, "retrieve", decoder) {
			client().post(SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "retrieve")) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
		}
	}
}
