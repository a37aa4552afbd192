/*
 * Sends conversation requests and user lookups as JSON POSTs through seldaroClient, turning each
 * reply into a decoded response or null. Every public method delegates to the private post. It
 * resolves the URL from a context and a path, sends the body with an Idempotency-Key header, and
 * then calls onResult once the request has settled. Only coroutine cancellation escapes, and in
 * that case onResult is skipped.
 */
package com.seldaro.communication.conversation.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.chat.conversation.network.ConversationFindUserRequest
import com.seldaro.core.feature.chat.conversation.network.ConversationFindUserResponse
import com.seldaro.core.feature.chat.conversation.network.CreateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.CreateConversationResponse
import com.seldaro.core.feature.chat.conversation.network.DirectConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchBusinessConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationResponse
import com.seldaro.core.feature.chat.conversation.network.GatheringConversationRequest
import com.seldaro.core.feature.chat.conversation.network.UpdateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.UpdateConversationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

private const val TAG = "ConversationNetwork"

/**
 * Conversation network client over the shared [seldaroClient], on the pattern of MessageNetwork:
 * JSON bodies under `/api/chat/conversation/`, a fresh `Idempotency-Key` per call, and the answer
 * (null on a blank body, a non-2xx status or a failure) through onResult.
 */
class ConversationNetwork : BaseNetwork(), IConversationNetwork {

    companion object {
        /**
         * The instance is looked up in Koin on every call, so ConversationNetwork must be
         * registered there before shared() is used. Koin's get throws otherwise.
         */
        fun shared(): ConversationNetwork = KoinPlatform.getKoin().get<ConversationNetwork>()
    }

    override suspend fun retrieve(request: FetchConversationRequest, onResult: (FetchConversationResponse?) -> Unit) =
        post("/api/chat/conversation/", "retrieve", request, FetchConversationResponse.serializer(), onResult)

    /**
     * This uses the same context and path as the user overload. Only the request body type, and so
     * its JSON, tells which inbox is asked for.
     */
    override suspend fun retrieve(request: FetchBusinessConversationRequest, onResult: (FetchConversationResponse?) -> Unit) =
        post("/api/chat/conversation/", "retrieve", request, FetchConversationResponse.serializer(), onResult)

    /**
     * Unlike every other call here, this one goes to the workforce employee context rather than
     * the chat conversation context.
     */
    override suspend fun findUser(request: ConversationFindUserRequest, onResult: (ConversationFindUserResponse?) -> Unit) =
        post("/api/workforce/employee/", "FIND_USER", request, ConversationFindUserResponse.serializer(), onResult)

    override suspend fun createConversation(request: CreateConversationRequest, onResult: (CreateConversationResponse?) -> Unit) =
        post("/api/chat/conversation/", "create", request, CreateConversationResponse.serializer(), onResult)

    override suspend fun updateConversation(request: UpdateConversationRequest, onResult: (UpdateConversationResponse?) -> Unit) =
        post("/api/chat/conversation/", "update", request, UpdateConversationResponse.serializer(), onResult)

    /** The 1:1 conversation with the other user, created on first use. */
    suspend fun getOrCreateDirect(request: DirectConversationRequest, onResult: (CreateConversationResponse?) -> Unit) =
        post("/api/chat/conversation/", "direct", request, CreateConversationResponse.serializer(), onResult)

    /** The group conversation of a gathering, created on first use. */
    suspend fun getOrCreateForGathering(request: GatheringConversationRequest, onResult: (CreateConversationResponse?) -> Unit) =
        post("/api/chat/conversation/", "gathering", request, CreateConversationResponse.serializer(), onResult)

    /**
     * It is inline with a reified B so Ktor's setBody can capture the body's type for
     * serialization. Callers pass a serializer only for the response.
     */
    private suspend inline fun <reified B : Any, R : Any> post(context: String, path: String, body: B, serializer: KSerializer<R>, onResult: (R?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(context, path)
        val answer = try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(body)
            }
            val raw = response.bodyAsText()
            when {
                // Blankness is checked before the status. So a failed status with an empty body,
                // such as HTTP 500 with no content, is logged only as a blank-body warning.
                raw.isBlank() -> null.also { SeldaroLogger.w(TAG, "$path: blank response body") }
                // A non-2xx reply that has content is dropped without decoding, and its status
                // code is logged.
                !response.status.isSuccess() -> null.also { SeldaroLogger.e(TAG, "$path: HTTP ${response.status.value}") }
                else -> decoder.decodeFromString(serializer.nullable, raw)
            }
        } catch (c: CancellationException) {
            // Coroutine cancellation on the JVM is this exception, so rethrowing it stops the
            // caller's coroutine before onResult is reached.
            throw c
        } catch (t: Throwable) {
            // Any other failure ends up here, including a send error or a body that does not
            // decode into R.
            SeldaroLogger.e(TAG, "$path failed: ${t.message}", t)
            null
        }
        // This runs on the caller's coroutine after the request finishes, so the callback
        // completes before the public method returns.
        onResult(answer)
    }
}
