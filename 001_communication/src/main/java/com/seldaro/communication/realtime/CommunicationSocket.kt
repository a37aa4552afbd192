package com.seldaro.communication.realtime

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.socket.ISeldaroSocketClient
import com.seldaro.core.network.socket.SeldaroSocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Typed wrapper around [ISeldaroSocketClient] that presents a named-lambda API
 * for all chat and call events.
 */
class CommunicationSocket(
    private val socketClient: ISeldaroSocketClient,
) {
    constructor() : this(SeldaroSocketClient.shared())

    // Resolved from the root Koin scope at call-time.
    companion object {
        fun shared(): CommunicationSocket = SeldaroKoin.get()
    }

    private var scopeJob = SupervisorJob()
    private var scope = CoroutineScope(scopeJob + Dispatchers.Default)

    // Tolerant of server payload fields that don't exist in the client DTOs.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // Map of event-name → list of raw-payload handlers, guarded by busLock
    // because handlers are registered and dispatched from different threads.
    private val busLock = Any()
    private val eventBus = mutableMapOf<String, MutableList<(String?) -> Unit>>()

    // Inbound frames are pushed into this channel from ISeldaroSocketClient's
    // onRawEvent callback and consumed by a dedicated coroutine in scope.
    // Capacity is Int.MAX_VALUE to never drop frames.
    private var frameChannel = Channel<Pair<String, String?>>(capacity = Int.MAX_VALUE)
    private var frameConsumer: Job? = null

    // ── Reconnect callback ────────────────────────────────────────────────────

    var onReconnected: (() -> Unit)? = null

    // ── Messaging ─────────────────────────────────────────────────────────────

    var onNewMessage: ((conversationId: String) -> Unit)? = null
    var onMessageRead: ((conversationId: String, upToMessageId: String) -> Unit)? = null
    var onTyping: ((conversationId: String, userId: String) -> Unit)? = null

    // ── Calling ───────────────────────────────────────────────────────────────

    var onCallIncoming: ((callId: String, callerId: String, callType: String) -> Unit)? = null
    var onCallEnded: ((callId: String) -> Unit)? = null

    /**
     * Fired when a `CALL_DECLINED` frame arrives for [callId].
     */
    var onCallDeclined: ((callId: String) -> Unit)? = null

    // ── Presence ──────────────────────────────────────────────────────────────

    var onPresenceChanged: ((userId: String, isOnline: Boolean) -> Unit)? = null

    // ── Message lifecycle ─────────────────────────────────────────────────────

    var onMessageDeleted: ((conversationId: String, messageId: String) -> Unit)? = null

    /**
     * Detailed presence callback [(userId, isOnline, lastSeen)].
     *
     * Fires for both `PRESENCE_ONLINE` and `PRESENCE_OFFLINE`. Independent of
     * [onPresenceChanged] so each caller opts into only what it needs.
     */
    var onPresence: ((userId: String, isOnline: Boolean, lastSeen: Long) -> Unit)? = null

    // ── WebRTC signaling ──────────────────────────────────────────────────────

    var onWebRtcOffer: ((callId: String, sdp: String) -> Unit)? = null
    var onWebRtcAnswer: ((callId: String, sdp: String) -> Unit)? = null
    var onWebRtcIceCandidate: ((callId: String, candidate: String) -> Unit)? = null

    /**
     * SFU room events.
     */
    var onCallParticipantJoined: ((roomId: String, participantId: String, remoteSessionId: String) -> Unit)? = null
    var onCallParticipantLeft: ((roomId: String, participantId: String) -> Unit)? = null
    var onCallTrackPublished: ((roomId: String, participantId: String, remoteSessionId: String, trackId: String, kind: String) -> Unit)? = null
    var onCallTrackUnpublished: ((roomId: String, participantId: String, trackId: String) -> Unit)? = null

    // ── State ─────────────────────────────────────────────────────────────────

    /**
     * SharedFlow of every incoming socket frame as [(eventName, rawPayloadJson?)].
     */
    private val _events = MutableSharedFlow<Pair<String, String?>>(extraBufferCapacity = 64)
    val events: SharedFlow<Pair<String, String?>> = _events

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Initialises the socket connection and wires the incoming-frame handler.
     * If handlers from a previous session are still registered, they are torn
     * down first.
     */
    fun setup() {
        // A non-empty bus while the scope is still live means a previous session was never torn
        // down. Handlers registered with on() before calling setup() again are cleared here, so
        // register them after setup().
        val stale = synchronized(busLock) { eventBus.isNotEmpty() }
        if (scopeJob.isActive && stale) {
            teardown()
        } else if (!scopeJob.isActive) {
            scopeJob = SupervisorJob()
            scope = CoroutineScope(scopeJob + Dispatchers.Default)
        }
        socketClient.setup()
        // Raw frames are parsed and pushed into frameChannel, then consumed
        // serially by the frame consumer coroutine.
        socketClient.setOnRawEvent { raw -> parseAndRoute(raw) }
        // onReconnected is read when the reconnect happens, so it can be reassigned after setup()
        // and still take effect.
        socketClient.setOnReconnected { onReconnected?.invoke() }
        startFrameConsumer()
    }

    private fun startFrameConsumer() {
        synchronized(busLock) {
            // At most one consumer may run. Two consumers would take frames from the same channel
            // concurrently and break the one-frame-at-a-time ordering.
            if (frameConsumer?.isActive == true) return
            // The channel is captured so this consumer keeps draining the channel it started on,
            // even after teardown() swaps frameChannel for a new one.
            val channel = frameChannel
            frameConsumer = scope.launch {
                // The loop ends when the channel is closed or the scope is cancelled. Frames still
                // queued at that point are never processed.
                for ((event, rawPayload) in channel) {
                    processFrame(event, rawPayload)
                }
            }
        }
    }

    /**
     * Tears down all event subscriptions, cancels the internal scope and
     * prepares a fresh scope and frame channel.
     */
    fun teardown() {
        // Cancelling first stops the consumer before the channel is closed and replaced. The typed
        // on* callbacks are not cleared here and survive across sessions.
        scopeJob.cancel()
        frameChannel.close()
        frameConsumer = null
        synchronized(busLock) { eventBus.clear() }
        socketClient.setOnRawEvent(null)
        socketClient.setOnReconnected(null)
        scopeJob = SupervisorJob()
        scope = CoroutineScope(scopeJob + Dispatchers.Default)
        frameChannel = Channel(capacity = Int.MAX_VALUE)
    }

    /**
     * Tears down the internal state and disconnects the underlying
     * [ISeldaroSocketClient].
     */
    fun shutdown() {
        teardown()
        // Socket callbacks are detached by teardown() before disconnecting, so nothing raised
        // during disconnect reaches this instance's handlers.
        socketClient.disconnect()
    }

    // ── Inbound parsing ───────────────────────────────────────────────────────

    private fun parseAndRoute(rawText: String) {
        try {
            val frame = json.parseToJsonElement(rawText).jsonObject
            // A JSON frame without an "event" key is dropped silently.
            val event = frame["event"]?.jsonPrimitive?.content ?: return
            // The payload is re-serialised to text and is null when the key is absent. An explicit
            // JSON null arrives as the string "null".
            val payload = frame["payload"]?.toString()
            routeRawEvent(event, payload)
        } catch (e: Exception) {
            // Cancellation must propagate rather than be logged as a malformed frame.
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.w("CommunicationSocket", "parseAndRoute: non-JSON frame, falling back to string match")
            // The first match wins. The whole raw text becomes the payload, which parsePayload
            // rejects, so typed callbacks receive "" fields while generic handlers still get the
            // raw text.
            when {
                rawText.contains("NEW_MESSAGE") -> routeRawEvent("NEW_MESSAGE", null)
                rawText.contains("CALL_INCOMING") -> routeRawEvent("CALL_INCOMING", rawText)
                rawText.contains("WEBRTC_OFFER") -> routeRawEvent("WEBRTC_OFFER", rawText)
                rawText.contains("WEBRTC_ANSWER") -> routeRawEvent("WEBRTC_ANSWER", rawText)
                rawText.contains("WEBRTC_ICE_CANDIDATE") -> routeRawEvent("WEBRTC_ICE_CANDIDATE", rawText)
            }
        }
    }

    // ── Transport helpers ─────────────────────────────────────────────────────

    /**
     * Subscribes to a conversation's real-time room.
     */
    fun joinConversation(conversationId: String) {
        socketClient.joinRoom(conversationId)
    }

    /**
     * Signals to the remote participant that the local user is typing (or has stopped).
     * No-op when [conversationId] is blank.
     */
    fun emitTyping(conversationId: String, isTyping: Boolean) {
        if (conversationId.isBlank()) return
        val event = if (isTyping) "TYPING" else "TYPING_STOPPED"
        // The conversation id is sent as the payload itself. "abc" becomes
        // {"event":"TYPING","payload":"abc"}, but an id that parses as JSON, such as 123, is
        // embedded as a number.
        emit(event, conversationId)
    }

    // ── Generic event bus ─────────────────────────────────────────────────────

    /**
     * Registers [handler] to receive the raw JSON payload of every occurrence of [event].
     * The handler may be called on any thread; callers should switch to Main as needed.
     */
    fun on(event: String, handler: (String?) -> Unit) {
        synchronized(busLock) {
            eventBus.getOrPut(event) { mutableListOf() }.add(handler)
        }
    }

    /**
     * Removes all handlers registered for [event].
     */
    fun off(event: String) {
        synchronized(busLock) { eventBus.remove(event) }
    }

    /**
     * Removes only the specific [handler] registered for [event], leaving any
     * sibling handlers untouched. Empty per-event lists are pruned to keep the
     * bus tidy.
     */
    fun off(event: String, handler: (String?) -> Unit) {
        synchronized(busLock) {
            val handlers = eventBus[event] ?: return
            // Removal is by equality, so the same lambda instance passed to on() must be supplied.
            // If it was registered twice, only one registration is removed.
            handlers.remove(handler)
            if (handlers.isEmpty()) eventBus.remove(event)
        }
    }

    // ── Raw emit ──────────────────────────────────────────────────────────────

    /**
     * Builds the wire JSON frame: `{"event":"<NAME>"}` when [payload] is null, or
     * `{"event":"<NAME>","payload":<json>}` otherwise.
     *
     * If [payload] does not parse as JSON, it is wrapped as a JSON string
     * so the frame is always valid.
     */
    internal fun buildEmitFrame(event: String, payload: String? = null): String {
        val frame = buildJsonObject {
            put("event", event)
            if (payload != null) {
                val payloadElement = try {
                    // The lenient parser is used, so any text it accepts is embedded as JSON
                    // rather than as a string.
                    json.parseToJsonElement(payload)
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    JsonPrimitive(payload)
                }
                put("payload", payloadElement)
            }
        }
        return json.encodeToString(JsonObject.serializer(), frame)
    }

    /**
     * Sends a JSON frame over the socket without intercepting.
     *
     * @param event   The socket event name.
     * @param payload Optional JSON string to embed under the top-level `"payload"` key.
     */
    fun emit(event: String, payload: String? = null) {
        val frame = buildEmitFrame(event, payload)
        socketClient.sendRaw(frame)
    }

    /**
     * Sends a WebRTC SDP offer, answer, or ICE candidate to the remote peer via the signaling server.
     */
    fun sendSignal(event: String, callId: String, data: String) {
        // Every event other than WEBRTC_ICE_CANDIDATE carries its data under "sdp".
        val valueKey = when (event) {
            "WEBRTC_ICE_CANDIDATE" -> "candidate"
            else -> "sdp"
        }
        val payload = buildJsonObject {
            put("callId", callId)
            put(valueKey, data)
        }
        emit(event, json.encodeToString(JsonObject.serializer(), payload))
    }

    // ── Typed listener dispatch ───────────────────────────────────────────────

    private fun readRemoteSessionId(payloadJson: JsonObject?): String =
        payloadJson?.get("remoteSessionId")?.jsonPrimitive?.content ?: ""

    /**
     * Enqueues a frame for serial processing. Called from the WebSocket read
     * loop — returns immediately without blocking the socket thread.
     */
    internal fun routeRawEvent(event: String, rawPayload: String?) {
        // The consumer is started lazily, so frames routed before setup() are still processed.
        startFrameConsumer()
        // With unlimited capacity this only fails once the channel is closed. The result is
        // ignored, so frames arriving during teardown are lost.
        frameChannel.trySend(event to rawPayload)
    }

    /**
     * Processes one inbound frame. Called from the frame consumer coroutine —
     * suspends until all registered handlers have finished, ensuring that the
     * next frame is never processed before the current one completes.
     */
    private suspend fun processFrame(event: String, rawPayload: String?) {
        // With extraBufferCapacity 64 and the default overflow policy, a subscriber that falls 64
        // frames behind suspends this emit. That stalls every later frame. With no subscribers,
        // emit returns at once.
        _events.emit(event to rawPayload)

        val payloadJson = parsePayload(rawPayload)

        // An exception from a typed callback, or from str() on a non-primitive value, is logged
        // here so generic handlers still run for this frame.
        try {
            dispatchMessagingEvent(event, payloadJson)
            dispatchCallEvent(event, payloadJson)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e("CommunicationSocket", "Typed handler error for $event: ${e::class.simpleName}")
        }

        // Generic handlers run after the typed callbacks for the same frame.
        dispatchGenericHandlers(event, rawPayload)
    }

    // Returns null when the payload is absent or not a JSON object.
    private fun parsePayload(rawPayload: String?): JsonObject? =
        try {
            rawPayload?.let { json.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            null
        }

    private fun dispatchMessagingEvent(event: String, payloadJson: JsonObject?) {
        when (event) {
            "NEW_MESSAGE" -> onNewMessage?.invoke(payloadJson.str("conversationId"))
            "MESSAGE_READ" -> {
                val f = ChatFrames.messageRead(payloadJson)
                onMessageRead?.invoke(f.conversationId, f.upToMessageId)
            }
            "TYPING" -> onTyping?.invoke(payloadJson.str("conversationId"), payloadJson.str("userId"))
            "PRESENCE_ONLINE", "PRESENCE_OFFLINE" -> {
                // Online state comes from the event name, not from the payload.
                val f = ChatFrames.presence(payloadJson, isOnline = event == "PRESENCE_ONLINE")
                onPresenceChanged?.invoke(f.userId, f.isOnline)
                onPresence?.invoke(f.userId, f.isOnline, f.lastSeen)
            }
            "MESSAGE_DELETED" -> {
                val f = ChatFrames.messageDeleted(payloadJson)
                onMessageDeleted?.invoke(f.conversationId, f.messageId)
            }
        }
    }

    private fun dispatchCallEvent(event: String, payloadJson: JsonObject?) {
        when (event) {
            "CALL_INCOMING" ->
                onCallIncoming?.invoke(
                    payloadJson.str("callId"),
                    payloadJson.str("callerId"),
                    payloadJson.strOr("callType", "AUDIO"),
                )
            "CALL_ENDED" -> onCallEnded?.invoke(payloadJson.str("callId"))
            "CALL_DECLINED" -> onCallDeclined?.invoke(payloadJson.str("callId"))
            "WEBRTC_OFFER" ->
                onWebRtcOffer?.invoke(payloadJson.str("callId"), payloadJson.str("sdp"))
            "WEBRTC_ANSWER" ->
                onWebRtcAnswer?.invoke(payloadJson.str("callId"), payloadJson.str("sdp"))
            "WEBRTC_ICE_CANDIDATE" ->
                onWebRtcIceCandidate?.invoke(
                    payloadJson.str("callId"),
                    payloadJson.str("candidate"),
                )
            "CALL_PARTICIPANT_JOINED" ->
                onCallParticipantJoined?.invoke(
                    payloadJson.str("roomId"),
                    payloadJson.str("participantId"),
                    readRemoteSessionId(payloadJson),
                )
            "CALL_PARTICIPANT_LEFT" ->
                onCallParticipantLeft?.invoke(
                    payloadJson.str("roomId"),
                    payloadJson.str("participantId"),
                )
            "CALL_TRACK_PUBLISHED" ->
                onCallTrackPublished?.invoke(
                    payloadJson.str("roomId"),
                    payloadJson.str("participantId"),
                    readRemoteSessionId(payloadJson),
                    payloadJson.str("trackId"),
                    payloadJson.strOr("kind", "audio"),
                )
            "CALL_TRACK_UNPUBLISHED" ->
                onCallTrackUnpublished?.invoke(
                    payloadJson.str("roomId"),
                    payloadJson.str("participantId"),
                    payloadJson.str("trackId"),
                )
        }
    }

    private fun dispatchGenericHandlers(event: String, rawPayload: String?) {
        // The list is copied and the lock is released before invoking, so a handler may call on()
        // or off() without deadlocking or modifying the list being iterated.
        val handlers = synchronized(busLock) { eventBus[event]?.toList() }
        handlers?.forEach { handler ->
            try {
                handler(rawPayload)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("CommunicationSocket", "Event handler error: ${e.message}", e)
            }
        }
    }

    /**
     * A missing key or null object gives "". JSON null gives "null". An object or array value
     * throws, because jsonPrimitive rejects it.
     */
    private fun JsonObject?.str(key: String): String =
        this?.get(key)?.jsonPrimitive?.content ?: ""

    private fun JsonObject?.strOr(key: String, fallback: String): String =
        this?.get(key)?.jsonPrimitive?.content ?: fallback
}
