package com.seldaro.stub.server

import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.feature.chat.message.network.CreateMessageResponse
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageResponse
import com.seldaro.core.feature.chat.message.network.MarkReadRequest
import com.seldaro.core.feature.chat.message.network.UpdateMessageRequest
import com.seldaro.core.feature.chat.message.network.UpdateMessageResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID

/** `/api/chat/message/…` and the chat's realtime frames: new, read and deleted messages, and typing. */
fun Route.messageRoutes(state: StubState, chat: ChatStore) {
    /** Shows the newest remaining message as the conversation's last one. */
    fun touch(conversation: Conversation, now: String) {
        val last = chat.messagesOf(conversation.id).maxWithOrNull(compareBy(Message::messageId, Message::createdAt))
        val preview = last?.let { if (it.contentType == "TEXT") it.content else "[${it.contentType}]" }.orEmpty()
        chat.conversations[conversation.id] = conversation.copy(lastMessage = preview, lastActivityAt = now, updatedAt = now)
    }

    post("/api/chat/message/create") {
        val caller = call.callerId()
        val request = call.receive<CreateMessageRequest>()
        val key = call.request.header("Idempotency-Key") ?: request.clientMessageId
        if (!chat.isMember(request.conversationId, caller)) {
            return@post call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such conversation")
        }
        val answer = state.once(caller, key) {
            synchronized(chat) {
                val conversation = chat.conversations.getValue(request.conversationId)
                val now = chat.now()
                val message = Message(
                    id = UUID.randomUUID().toString(), userId = caller, conversationId = conversation.id,
                    messageId = request.messageId.takeIf { it > 0 } ?: (System.currentTimeMillis() / 1000),
                    content = request.content, contentType = request.contentType.ifBlank { "TEXT" },
                    sentTime = now, createdAt = now, updatedAt = now,
                )
                chat.messages[message.id] = message
                touch(conversation, now)
                // Every participant hears of it, the sender too: the echo confirms a pending send.
                state.hub.send(chat.members(conversation), "NEW_MESSAGE", buildJsonObject {
                    put("conversationId", JsonPrimitive(conversation.id))
                    put("messageId", JsonPrimitive(message.id))
                    put("senderId", JsonPrimitive(caller))
                    put("clientMessageId", JsonPrimitive(request.clientMessageId))
                    put("contentType", JsonPrimitive(message.contentType))
                    put("preview", JsonPrimitive(chat.conversations[conversation.id]?.lastMessage.orEmpty()))
                    put("sentTime", JsonPrimitive(now))
                    put("conversationUpdatedAt", JsonPrimitive(now))
                })
                CreateMessageResponse("SUCCESS", "", "", message)
            }
        }
        call.respond(answer)
    }

    post("/api/chat/message/retrieve") {
        val request = call.receive<FetchMessageRequest>()
        if (!chat.isMember(request.conversationId, call.callerId())) {
            return@post call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such conversation")
        }
        val before = request.beforeMessageId
        val page = chat.messagesOf(request.conversationId)
            .filter { m -> before == null || m.messageId < before || (m.messageId == before && request.beforeId != null && m.id < request.beforeId!!) }
            .sortedWith(compareByDescending<Message> { it.messageId }.thenByDescending { it.id })
            .take(request.limit?.takeIf { it > 0 } ?: 50)
        call.respond(FetchMessageResponse("SUCCESS", "", page))
    }

    post("/api/chat/message/update") {
        val request = call.receive<UpdateMessageRequest>()
        val updated = synchronized(chat) {
            chat.messages[request.id]?.takeIf { it.userId == call.callerId() }
                ?.copy(content = request.content, updatedAt = chat.now())?.also { chat.messages[it.id] = it }
        } ?: return@post call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such message of yours")
        call.respond(UpdateMessageResponse("SUCCESS", "", updated))
    }

    post("/api/chat/message/delete") {
        val caller = call.callerId()
        val id = call.receive<JsonObject>()["id"]?.jsonPrimitive?.content.orEmpty()
        val deleted = state.once(caller, call.request.header("Idempotency-Key")) {
            synchronized(chat) {
                chat.messages[id]?.takeIf { it.userId == caller }?.also { message ->
                    chat.messages.remove(id)
                    chat.conversations[message.conversationId]?.let { conversation ->
                        touch(conversation, chat.now())
                        state.hub.send(chat.members(conversation), "MESSAGE_DELETED", buildJsonObject {
                            put("conversationId", JsonPrimitive(conversation.id))
                            put("messageId", JsonPrimitive(id))
                        })
                    }
                } ?: Unit
            }
        }
        if (deleted !is Message) return@post call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such message of yours")
        call.respond(CreateMessageResponse("SUCCESS", "deleted", "", deleted))
    }

    post("/api/chat/message/markRead") {
        val caller = call.callerId()
        val request = call.receive<MarkReadRequest>()
        val conversation = chat.conversations[request.conversationId]
        if (conversation == null || caller !in chat.members(conversation)) {
            return@post call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such conversation")
        }
        val now = chat.now()
        val advanced = synchronized(chat) {
            val others = chat.messagesOf(conversation.id).filter { it.userId != caller }
            val upTo = request.upToMessageId ?: others.maxOfOrNull { it.messageId } ?: return@synchronized null
            val key = "${conversation.id}|$caller"
            if (upTo <= (chat.readUpTo[key] ?: Long.MIN_VALUE)) return@synchronized null
            chat.readUpTo[key] = upTo
            others.filter { it.messageId <= upTo && it.isRead == 0 }
                .forEach { chat.messages[it.id] = it.copy(isRead = 1, readTime = now) }
            upTo
        }
        // Only news is told: a read marker that did not move sends no frame.
        if (advanced != null) {
            state.hub.send(chat.members(conversation) - caller, "MESSAGE_READ", buildJsonObject {
                put("conversationId", JsonPrimitive(conversation.id))
                put("readerId", JsonPrimitive(caller))
                put("upToMessageId", JsonPrimitive(advanced.toString()))
                put("readTime", JsonPrimitive(now))
            })
        }
        call.respondEnvelope()
    }

    // Typing frames carry the bare conversation id; the others hear it with the typist's id.
    for (event in listOf("TYPING", "TYPING_STOPPED")) {
        state.hub.on(event) { sender, payload ->
            val conversationId = runCatching { payload?.jsonPrimitive?.content }.getOrNull().orEmpty()
            val conversation = chat.conversations[conversationId] ?: return@on
            if (sender !in chat.members(conversation)) return@on
            state.hub.send(chat.members(conversation) - sender, event, buildJsonObject {
                put("conversationId", JsonPrimitive(conversationId))
                put("userId", JsonPrimitive(sender))
            })
        }
    }
}
