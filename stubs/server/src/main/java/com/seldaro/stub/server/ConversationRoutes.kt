/*
 * Keeps conversations and messages in a ChatStore's in-memory maps and serves the conversation
 * endpoints from them. Membership comes from splitting the comma-separated participants string.
 * Unread counts only other users' messages whose messageId is above the caller's readUpTo mark for
 * that conversation. Direct, project and gathering conversations are found or created while
 * holding chat's monitor, which direct also takes, so two concurrent requests for one of them
 * don't each create a conversation. The inbox lists the caller's conversations, or all of a
 * business's conversations when a businessId is sent, sorted as text by lastActivityAt with the
 * newest first.
 */
package com.seldaro.stub.server

import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.CreateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.CreateConversationResponse
import com.seldaro.core.feature.chat.conversation.network.DirectConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationResponse
import com.seldaro.core.feature.chat.conversation.network.GatheringConversationRequest
import com.seldaro.core.feature.chat.conversation.network.UpdateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.UpdateConversationResponse
import com.seldaro.core.feature.chat.message.model.Message
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The chat's conversations and messages, shared by the conversation and message endpoints. */
class ChatStore {
    val conversations = ConcurrentHashMap<String, Conversation>()
    val messages = ConcurrentHashMap<String, Message>()

    /** Per "conversation|user": the highest messageId of the others' messages that user has read. */
    val readUpTo = ConcurrentHashMap<String, Long>()

    /** Conversation id of each gathering. */
    val gatherings = ConcurrentHashMap<String, String>()

    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /** Now, as a fixed-width ISO-8601 instant, so that timestamps also sort as text. */
    fun now(): String = iso.format(Instant.now())

    fun members(conversation: Conversation): List<String> =
        conversation.participants.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    fun isMember(conversationId: String, userId: String): Boolean =
        conversations[conversationId]?.let { userId in members(it) } == true

    fun messagesOf(conversationId: String): List<Message> = messages.values.filter { it.conversationId == conversationId }

    fun unread(conversationId: String, userId: String): Int {
        val mark = readUpTo["$conversationId|$userId"] ?: Long.MIN_VALUE
        return messagesOf(conversationId).count { it.userId != userId && it.messageId > mark }
    }

    /** A new conversation of [owner] with [participants], stored. */
    fun create(owner: String, participants: List<String>, isGroup: Int, groupName: String = "", businessId: String = "", projectId: String = ""): Conversation {
        val now = now()
        return Conversation(
            id = UUID.randomUUID().toString(), userId = owner, participants = participants.distinct().joinToString(","),
            isGroup = isGroup, groupName = groupName, lastActivityAt = now, projectId = projectId, businessId = businessId,
            createdAt = now, updatedAt = now,
        ).also { conversations[it.id] = it }
    }

    /** The 1:1 conversation of [a] and [b], created on first use. */
    fun direct(a: String, b: String, businessId: String = ""): Conversation = synchronized(this) {
        conversations.values.firstOrNull { it.isGroup == 0 && members(it).toSet() == setOf(a, b) }
            ?: create(a, listOf(a, b), 0, businessId = businessId)
    }

    /** [conversation] with [userId] among its participants, stored. */
    fun join(conversation: Conversation, userId: String): Conversation =
        if (userId in members(conversation)) conversation
        else conversation.copy(participants = (members(conversation) + userId).joinToString(","), updatedAt = now())
            .also { conversations[it.id] = it }
}

/** `/api/chat/conversation/…`: the caller's inbox and the ways to open a conversation. */
fun Route.conversationRoutes(state: StubState, chat: ChatStore) {
    post("/api/chat/conversation/retrieve") {
        val caller = call.callerId()
        val businessId = call.receive<JsonObject>()["businessId"]?.jsonPrimitive?.content.orEmpty()
        val inbox = chat.conversations.values
            .filter { if (businessId.isNotBlank()) it.businessId == businessId else caller in chat.members(it) }
            .sortedByDescending { it.lastActivityAt }
        call.respond(FetchConversationResponse("SUCCESS", "", inbox, inbox.associate { it.id to chat.unread(it.id, caller) }))
    }

    post("/api/chat/conversation/create") {
        val caller = call.callerId()
        val request = call.receive<CreateConversationRequest>()
        val conversation = state.once(caller, call.request.header("Idempotency-Key")) {
            val others = request.participants.split(',').map { it.trim() }.filter { it.isNotEmpty() && it != caller }
            synchronized(chat) {
                when {
                    // A project has one channel: asking again joins it.
                    request.projectId.isNotBlank() ->
                        chat.conversations.values.firstOrNull { it.projectId == request.projectId }?.let { chat.join(it, caller) }
                            ?: chat.create(caller, listOf(caller) + others, 1, request.groupName, request.businessId, request.projectId)
                    request.isGroup == 0 && others.size == 1 -> chat.direct(caller, others[0], request.businessId)
                    else -> chat.create(caller, listOf(caller) + others, 1, request.groupName, request.businessId)
                }
            }
        }
        call.respond(CreateConversationResponse("SUCCESS", "", conversation))
    }

    post("/api/chat/conversation/direct") {
        val caller = call.callerId()
        val request = call.receive<DirectConversationRequest>()
        if (request.otherUserId.isBlank() || request.otherUserId == caller) {
            return@post call.respondEnvelope(status = HttpStatusCode.BadRequest, message = "otherUserId must name another user")
        }
        call.respond(CreateConversationResponse("SUCCESS", "", chat.direct(caller, request.otherUserId)))
    }

    post("/api/chat/conversation/gathering") {
        val caller = call.callerId()
        val request = call.receive<GatheringConversationRequest>()
        if (request.gatheringId.isBlank()) return@post call.respondEnvelope(status = HttpStatusCode.BadRequest, message = "gatheringId is required")
        val conversation = synchronized(chat) {
            val invited = request.participants.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            chat.gatherings[request.gatheringId]?.let { chat.conversations[it] }?.let { chat.join(it, caller) }
                ?: chat.create(caller, listOf(caller) + invited, 1, request.groupName).also { chat.gatherings[request.gatheringId] = it.id }
        }
        call.respond(CreateConversationResponse("SUCCESS", "", conversation))
    }

    post("/api/chat/conversation/update") {
        val request = call.receive<UpdateConversationRequest>()
        val existing = chat.conversations[request.conversationId]
        if (existing == null || !chat.isMember(existing.id, call.callerId())) {
            return@post call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such conversation")
        }
        val updated = existing.copy(
            groupName = request.groupName ?: existing.groupName,
            participants = request.participants ?: existing.participants,
            updatedAt = chat.now(),
        )
        chat.conversations[updated.id] = updated
        call.respond(UpdateConversationResponse("SUCCESS", "", updated))
    }
}
