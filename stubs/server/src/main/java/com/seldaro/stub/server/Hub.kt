package com.seldaro.stub.server

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/** The realtime connections, per user, and the handlers of frames that clients send. */
class Hub {
    private val sessions = ConcurrentHashMap<String, CopyOnWriteArraySet<WebSocketSession>>()
    private val handlers = ConcurrentHashMap<String, (sender: String, payload: JsonElement?) -> Unit>()

    private val disconnectHandlers = java.util.concurrent.CopyOnWriteArrayList<(userId: String) -> Unit>()

    /** Runs [handler] when the last connection of a user closes. */
    fun onDisconnect(handler: (userId: String) -> Unit) {
        disconnectHandlers += handler
    }

    /** Every frame received, oldest first, as (sender, event). */
    val received = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()

    fun isOnline(userId: String) = !sessions[userId].isNullOrEmpty()

    /** When each user last came online or went offline, epoch milliseconds. */
    val lastSeen = ConcurrentHashMap<String, Long>()

    fun onlineUsers(): Set<String> = sessions.filterValues { it.isNotEmpty() }.keys

    /** Handles the frames named [event] that clients send. */
    fun on(event: String, handler: (sender: String, payload: JsonElement?) -> Unit) {
        handlers[event] = handler
    }

    /** Sends `{"event": event, "payload": payload}` to every connection of each of [userIds]. */
    fun send(userIds: Collection<String>, event: String, payload: JsonElement) {
        val text = buildJsonObject { put("event", JsonPrimitive(event)); put("payload", payload) }.toString()
        for (userId in userIds.toSet()) {
            sessions[userId]?.forEach { session -> runCatching { runBlocking { session.send(Frame.Text(text)) } } }
        }
    }

    internal fun connect(userId: String, session: WebSocketSession) {
        val first = sessions.computeIfAbsent(userId) { CopyOnWriteArraySet() }.let { it.add(session); it.size == 1 }
        if (first) presence(userId, "PRESENCE_ONLINE")
    }

    internal fun disconnect(userId: String, session: WebSocketSession) {
        val set = sessions[userId] ?: return
        set.remove(session)
        if (set.isEmpty()) {
            presence(userId, "PRESENCE_OFFLINE")
            disconnectHandlers.forEach { it(userId) }
        }
    }

    private fun presence(userId: String, event: String) {
        lastSeen[userId] = System.currentTimeMillis()
        send(onlineUsers() - userId, event, buildJsonObject {
            put("userId", JsonPrimitive(userId))
            put("lastSeen", JsonPrimitive(System.currentTimeMillis()))
        })
    }

    internal fun receive(sender: String, text: String) {
        val frame = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return
        val event = runCatching { frame["event"]?.jsonPrimitive?.content }.getOrNull() ?: return
        received += sender to event
        handlers[event]?.invoke(sender, frame["payload"])
    }
}
