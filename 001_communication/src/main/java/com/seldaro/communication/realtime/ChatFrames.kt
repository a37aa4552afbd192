/*
 * Turns raw chat event frames into typed records in two steps: parse makes a JsonObject or null,
 * then one builder per event type reads fields through the shared private extractors. Builders
 * accept null, so a failed parse still yields a record with empty strings and a lastSeen of 0
 * rather than throwing. The only shared state is the configured Json instance.
 */
package com.seldaro.communication.realtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The chat event payloads. Each frame string is parsed to a [JsonObject] and fields are read
 * by key. Missing text values come back empty; a missing `lastSeen` falls back to `timestamp`,
 * then to 0.
 */
internal object ChatFrames {

    /**
     * Lenient mode lets parseToJsonElement accept loosely formatted input such as unquoted
     * strings.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    data class NewMessage(
        val conversationId: String,
        val messageId: String,
        val senderId: String,
        val clientMessageId: String,
        val contentType: String,
        val preview: String?,
        val sentTime: String,
        val conversationUpdatedAt: String,
    )

    data class MessageRead(
        val conversationId: String,
        val readerId: String,
        val upToMessageId: String,
        val readTime: String,
    )

    data class MessageDeleted(val conversationId: String, val messageId: String)

    data class Presence(val userId: String, val isOnline: Boolean, val lastSeen: Long)

    /** Parses a frame string to its [JsonObject]; null when blank, malformed, or not an object. */
    fun parse(payload: String?): JsonObject? {
        if (payload.isNullOrBlank()) return null
        /**
         * A top-level array or primitive becomes null through the safe cast; malformed text throws
         * SerializationException, a subclass of IllegalArgumentException, which is caught.
         */
        return try {
            json.parseToJsonElement(payload) as? JsonObject
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Preview is the only nullable field, so a missing or JSON-null preview stays null while other
     * missing fields become "".
     */
    fun newMessage(payload: JsonObject?) = NewMessage(
        conversationId = payload.text("conversationId"),
        messageId = payload.text("messageId"),
        senderId = payload.text("senderId"),
        clientMessageId = payload.text("clientMessageId"),
        contentType = payload.text("contentType"),
        preview = payload.textOrNull("preview"),
        sentTime = payload.text("sentTime"),
        conversationUpdatedAt = payload.text("conversationUpdatedAt"),
    )

    fun messageRead(payload: JsonObject?) = MessageRead(
        conversationId = payload.text("conversationId"),
        readerId = payload.text("readerId"),
        upToMessageId = payload.text("upToMessageId"),
        readTime = payload.text("readTime"),
    )

    fun messageDeleted(payload: JsonObject?) = MessageDeleted(
        conversationId = payload.text("conversationId"),
        messageId = payload.text("messageId"),
    )

    /**
     * The online flag comes from the caller, not the payload, so one payload shape serves both
     * events; {"timestamp":"1700"} gives lastSeen 1700.
     */
    fun presence(payload: JsonObject?, isOnline: Boolean) = Presence(
        userId = payload.text("userId"),
        isOnline = isOnline,
        lastSeen = payload.millis("lastSeen") ?: payload.millis("timestamp") ?: 0L,
    )

    // ── Internal extractors ────────────────────────────────────────────────────
    private fun JsonObject?.primitive(key: String): JsonPrimitive? = this?.get(key) as? JsonPrimitive

    /**
     * A key holding an object or array gives null; a number such as 5 gives "5".
     */
    private fun JsonObject?.textOrNull(key: String): String? = primitive(key)?.contentOrNull

    private fun JsonObject?.text(key: String): String = textOrNull(key).orEmpty()

    /**
     * Non-numeric text like "abc" gives null, so presence moves on to its next key.
     */
    private fun JsonObject?.millis(key: String): Long? {
        val p = primitive(key) ?: return null
        return p.longOrNull ?: p.contentOrNull?.trim()?.toLongOrNull()
    }
}
