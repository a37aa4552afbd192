// Contacts, the user lookup by phone number and the chat participants' names and presence.
package com.seldaro.stub.server

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.chat.conversation.network.ChatParticipantProfile
import com.seldaro.core.feature.chat.conversation.network.ChatParticipantsRequest
import com.seldaro.core.feature.chat.message.network.MessageFindUserRequest
import com.seldaro.core.network.AppJson
import io.ktor.http.ContentType
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import java.util.concurrent.ConcurrentHashMap

/** A contact as a client sends it: [mobile] alone, or with its [dialCode] apart. */
@Serializable
private data class ContactIn(val name: String = "", val mobile: String = "", val dialCode: String = "")

@Serializable
private data class ContactSyncIn(val userId: String = "", val contacts: List<ContactIn> = emptyList())

/** A stored contact of a user; [userId] is the user that holds its number, "" when none does. */
@Serializable
private data class ContactOut(val userId: String, val name: String, val mobile: String)

/** The full number ([dialCode] in front unless [mobile] starts with "+"), digits only, for matching. */
private fun digits(mobile: String, dialCode: String = "") =
    (if (mobile.trim().startsWith("+")) mobile else dialCode + mobile).filter { it.isDigit() }

private fun StubState.userByNumber(mobile: String, dialCode: String = ""): SeldaroUser? =
    digits(mobile, dialCode).takeIf { it.isNotEmpty() }?.let { number -> users.values.firstOrNull { digits(it.mobile) == number } }

fun Route.contactRoutes(state: StubState) {
    // Each user's contacts by number, in the order they were first sent; a later sync renames.
    val contacts = ConcurrentHashMap<String, MutableMap<String, ContactIn>>()

    fun ContactIn.out() = ContactOut(state.userByNumber(mobile, dialCode)?.id.orEmpty(), name, if (mobile.trim().startsWith("+")) mobile else dialCode + mobile)

    post("/contact/sync") {
        val body = call.receive<ContactSyncIn>()
        val caller = call.callerId().ifBlank { body.userId }
        val answer = state.once(caller, call.request.header("Idempotency-Key")) {
            val book = contacts.computeIfAbsent(caller) { java.util.Collections.synchronizedMap(LinkedHashMap()) }
            val sent = body.contacts.filter { digits(it.mobile, it.dialCode).isNotEmpty() }
            sent.forEach { book[digits(it.mobile, it.dialCode)] = it }
            val (registered, unregistered) = sent.map { it to it.out() }.partition { it.second.userId.isNotEmpty() }
            buildJsonObject {
                put("status", JsonPrimitive("SUCCESS"))
                put("message", JsonPrimitive("${sent.size} contacts synced"))
                put("payload", AppJson.json.encodeToJsonElement(registered.map { it.second }))
                put("unregistered", AppJson.json.encodeToJsonElement(unregistered.map { it.first }))
            }.toString()
        }
        call.respondText(answer, ContentType.Application.Json)
    }

    post("/contact/list") {
        val book = contacts[call.callerId()]?.let { synchronized(it) { it.values.toList() } }.orEmpty()
        call.respondEnvelope(AppJson.json.encodeToJsonElement(ListSerializer(ContactOut.serializer()), book.map { it.out() }))
    }

    post("/api/workforce/employee/FIND_USER") {
        val body = call.receive<MessageFindUserRequest>()
        val user = state.userByNumber(body.mobile, body.dialCode)
        call.respondEnvelope(user?.let { AppJson.json.encodeToJsonElement(it) } ?: JsonNull, message = if (user == null) "not found" else "")
    }

    post("/api/chat/participants") {
        val ids = call.receive<ChatParticipantsRequest>().userIds
        val now = System.currentTimeMillis()
        val profiles = ids.distinct().mapNotNull { id ->
            state.users[id]?.let {
                val online = state.hub.isOnline(id)
                ChatParticipantProfile(id, it.name, online, if (online) now else state.hub.lastSeen[id] ?: 0L)
            }
        }
        call.respondEnvelope(AppJson.json.encodeToJsonElement(profiles))
    }
}
