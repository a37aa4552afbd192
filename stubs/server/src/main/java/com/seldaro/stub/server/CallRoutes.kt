/*
 * Serves the call endpoints from two in-memory maps created by each callRoutes call: rings keyed
 * by call id, and media sessions keyed by session id. A ring's id doubles as the room id that
 * sessions join. Creating a ring sends CALL_INCOMING to the receivers, and a non-caller joining a
 * ringing room turns it ongoing. Ending a ring turns ringing into missed and ongoing into ended.
 * Hub disconnects and session replacement both go through leave, which tells the others only when
 * it actually removed the session. Track negotiation returns an empty SDP field, and renegotiation
 * only checks that the session exists.
 */
package com.seldaro.stub.server

import com.seldaro.core.feature.call.model.CallSession
import com.seldaro.core.feature.call.model.IceServer
import com.seldaro.core.feature.call.model.IceServerBundle
import com.seldaro.core.feature.call.network.CallSessionResponse
import com.seldaro.core.feature.call.network.CreateCallSessionRequest
import com.seldaro.core.feature.call.network.PublishTrackRequest
import com.seldaro.core.feature.call.network.RenegotiateRequest
import com.seldaro.core.feature.call.network.TrackNegotiationPayload
import com.seldaro.core.feature.call.network.TrackNegotiationResponse
import com.seldaro.core.feature.chat.call.model.Call
import com.seldaro.core.feature.chat.call.model.CallStatus
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.EndCallResponse
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallResponse
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallResponse
import com.seldaro.core.network.AppJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** A user's media session in a room, with the tracks it publishes (id → name, kind). */
private class RoomSession(val id: String, val roomId: String, val userId: String) {
    val tracks = ConcurrentHashMap<String, Pair<String, String>>()

    /** Whether the session was told, on its first track, what the room already held. */
    @Volatile var announced = false
}

/**
 * Calls: rings and their history (`/api/chat/call/...`, a `CALL_DECLINED` frame from a callee), and the rooms' media
 * sessions and tracks (`api/call/...`). A call's id is the room its parties join; the other members of a room hear of
 * each session and track by the `CALL_PARTICIPANT_*` and `CALL_TRACK_*` frames.
 */
fun Route.callRoutes(state: StubState) {
    val calls = ConcurrentHashMap<String, Call>()
    val sessions = ConcurrentHashMap<String, RoomSession>()

    fun now() = Instant.now().toString()
    fun parties(ring: Call) = (ring.receiverIds.split(",") + ring.callerId).map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    fun frame(vararg fields: Pair<String, String>) = buildJsonObject { fields.forEach { (k, v) -> put(k, JsonPrimitive(v)) } }
    fun othersIn(roomId: String, userId: String) = sessions.values.filter { it.roomId == roomId && it.userId != userId }.map { it.userId }
    fun setStatus(id: String, status: CallStatus) = calls.computeIfPresent(id) { _, c -> c.copy(status = status, updatedAt = now()) }
    fun joined(s: RoomSession) = frame("roomId" to s.roomId, "participantId" to s.userId, "remoteSessionId" to s.id)
    fun published(s: RoomSession, trackId: String, kind: String) =
        frame("roomId" to s.roomId, "participantId" to s.userId, "remoteSessionId" to s.id, "trackId" to trackId, "kind" to kind)
    fun leave(s: RoomSession) {
        if (sessions.remove(s.id) == null) return
        state.hub.send(othersIn(s.roomId, s.userId), "CALL_PARTICIPANT_LEFT", frame("roomId" to s.roomId, "participantId" to s.userId))
    }

    state.hub.onDisconnect { user -> sessions.values.filter { it.userId == user }.forEach(::leave) }
    state.hub.on("CALL_DECLINED") { sender, payload ->
        val callId = runCatching { payload?.jsonObject?.get("callId")?.jsonPrimitive?.content }.getOrNull() ?: return@on
        val ring = calls[callId]?.takeIf { it.status == CallStatus.RINGING && sender != it.callerId && sender in parties(it) } ?: return@on
        setStatus(callId, CallStatus.DECLINED)
        state.hub.send(parties(ring) - sender, "CALL_DECLINED", frame("callId" to callId))
    }

    post("/api/chat/call/create") {
        val request = call.receive<InitiateCallRequest>()
        val caller = call.callerId().ifBlank { request.callerId }
        val receivers = request.receiverIds.split(",").map { it.trim() }.filter { it.isNotEmpty() && it != caller }.distinct()
        if (caller.isBlank() || receivers.isEmpty()) {
            return@post call.respondEnvelope(status = HttpStatusCode.BadRequest, message = "a caller and receiverIds are required")
        }
        val ring = state.once(caller, call.request.header("Idempotency-Key")) {
            val type = request.callType.ifBlank { "AUDIO" }.uppercase()
            Call(UUID.randomUUID().toString(), caller, receivers.joinToString(","), type, CallStatus.RINGING, request.conversationId, now(), now()).also {
                calls[it.id] = it
                state.hub.send(receivers, "CALL_INCOMING", frame("callId" to it.id, "callerId" to caller, "callType" to type, "conversationId" to it.conversationId))
            }
        }
        call.respond(InitiateCallResponse("SUCCESS", "", ring))
    }

    post("/api/chat/call/end") {
        val user = call.callerId()
        val ring = calls[call.receive<EndCallRequest>().callId]
            ?: return@post call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such call")
        if (user !in parties(ring)) return@post call.respondEnvelope(status = HttpStatusCode.Forbidden, message = "not a party of the call")
        val ended = state.once(user, call.request.header("Idempotency-Key")) {
            // A call nobody answered is missed; one already over stays as it was.
            val next = when (ring.status) { CallStatus.RINGING -> CallStatus.MISSED; CallStatus.ONGOING -> CallStatus.ENDED; else -> null }
            if (next == null) ring else setStatus(ring.id, next)!!.also { state.hub.send(parties(ring) - user, "CALL_ENDED", frame("callId" to ring.id)) }
        }
        call.respond(EndCallResponse("SUCCESS", "", ended))
    }

    post("/api/chat/call/retrieve") {
        val user = call.receive<FetchCallRequest>().userId.ifBlank { call.callerId() }
        call.respond(FetchCallResponse("SUCCESS", "", calls.values.filter { user in parties(it) }.sortedByDescending { Instant.parse(it.createdAt) }))
    }

    get("/api/call/ice-servers") {
        val bundle = IceServerBundle(listOf(IceServer(listOf("stun:stun.cloudflare.com:3478"))))
        call.respondEnvelope(AppJson.json.encodeToJsonElement(IceServerBundle.serializer(), bundle))
    }

    post("/api/call/sessions") {
        val user = call.callerId()
        val roomId = call.receive<CreateCallSessionRequest>().roomId
        if (user.isBlank() || roomId.isBlank()) return@post call.respondEnvelope(status = HttpStatusCode.BadRequest, message = "a user and a roomId are required")
        val ring = calls[roomId]
        if (ring != null && user !in parties(ring)) return@post call.respondEnvelope(status = HttpStatusCode.Forbidden, message = "not a party of the call")
        // A user holds one session per room: a new one replaces the old.
        sessions.values.filter { it.roomId == roomId && it.userId == user }.forEach(::leave)
        val session = RoomSession(UUID.randomUUID().toString(), roomId, user).also { sessions[it.id] = it }
        if (ring?.status == CallStatus.RINGING && user != ring.callerId) setStatus(roomId, CallStatus.ONGOING)
        state.hub.send(othersIn(roomId, user), "CALL_PARTICIPANT_JOINED", joined(session))
        call.respond(CallSessionResponse("SUCCESS", "", CallSession(roomId, session.id)))
    }

    post("/api/call/sessions/{sessionId}/tracks") {
        val session = sessions[call.parameters["sessionId"]]
            ?: return@post call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such session")
        val request = call.receive<PublishTrackRequest>()
        when (request.type) {
            "publish" -> {
                val trackId = UUID.randomUUID().toString()
                val kind = request.mediaKind.ifBlank { "audio" }
                session.tracks[trackId] = request.trackName to kind
                state.hub.send(othersIn(session.roomId, session.userId), "CALL_TRACK_PUBLISHED", published(session, trackId, kind))
                // On its first track, the session hears of the room's other sessions and their tracks.
                if (!session.announced) {
                    session.announced = true
                    sessions.values.filter { it.roomId == session.roomId && it.userId != session.userId }.forEach { other ->
                        state.hub.send(listOf(session.userId), "CALL_PARTICIPANT_JOINED", joined(other))
                        other.tracks.forEach { (id, track) -> state.hub.send(listOf(session.userId), "CALL_TRACK_PUBLISHED", published(other, id, track.second)) }
                    }
                }
                call.respond(TrackNegotiationResponse("SUCCESS", "", TrackNegotiationPayload(trackId, "", "answer")))
            }
            "subscribe" -> {
                val remote = sessions[request.sessionId]?.takeIf { it.roomId == session.roomId }
                    ?: return@post call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such session in the room")
                val trackId = remote.tracks.entries.firstOrNull { it.key == request.trackName || it.value.first == request.trackName }?.key
                    ?: return@post call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such track")
                call.respond(TrackNegotiationResponse("SUCCESS", "", TrackNegotiationPayload(trackId, "", "offer")))
            }
            else -> call.respondEnvelope(status = HttpStatusCode.BadRequest, message = "type must be publish or subscribe")
        }
    }

    put("/api/call/sessions/{sessionId}/renegotiate") {
        sessions[call.parameters["sessionId"]] ?: return@put call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such session")
        call.receive<RenegotiateRequest>()
        call.respondEnvelope()
    }

    delete("/api/call/sessions/{sessionId}/tracks/{trackId}") {
        val session = sessions[call.parameters["sessionId"]]
            ?: return@delete call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such session")
        val trackId = call.parameters["trackId"].orEmpty()
        session.tracks.remove(trackId) ?: return@delete call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such track")
        state.hub.send(othersIn(session.roomId, session.userId), "CALL_TRACK_UNPUBLISHED",
            frame("roomId" to session.roomId, "participantId" to session.userId, "trackId" to trackId))
        call.respondEnvelope()
    }
}
