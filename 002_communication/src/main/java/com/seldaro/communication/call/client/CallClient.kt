package com.seldaro.communication.call.client

import com.seldaro.communication.call.network.CallNetwork
import com.seldaro.core.feature.call.model.IceServer
import com.seldaro.core.log.SeldaroLogger

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * JVM stand-in for the media engine: it opens no camera or microphone and runs no WebRTC, so its tracks carry no
 * media and their SDP is empty. The call's signalling is real: the session it joins and the tracks it publishes,
 * subscribes and stops go through [callNetwork], so the other clients in the room see this one.
 */
class CallClient(private val callNetwork: CallNetwork = CallNetwork.shared()) {
    /**
     * With no replay, events emitted before anyone collects are dropped. The 64-slot buffer lets
     * emit return without suspending while collectors lag, until it fills.
     */
    private val _events = MutableSharedFlow<CallEvent>(replay = 0, extraBufferCapacity = 64)
    val events: SharedFlow<CallEvent> get() = _events.asSharedFlow()

    fun configure(iceServers: List<IceServer>) {
        SeldaroLogger.d("CallClient", "configure(iceServers=${iceServers.size})")
    }

    suspend fun join(sessionId: String) {
        _sessionId = sessionId
        _events.emit(CallEvent.Joined(sessionId))
    }

    /** Publishes a track of [kind] on the joined session; [LocalTrack.stop] unpublishes it. */
    suspend fun publishTrack(kind: TrackKind): LocalTrack {
        val session = checkNotNull(_sessionId) { "publishTrack before join" }
        val name = kind.name.lowercase()
        val payload = callNetwork.publishTrack(session, sdp = "", kind = name, trackName = name).getOrThrow()
        return LocalTrack(payload.trackId, kind) { unpublishTrack(it) }.also { published += it }
    }

    /** Subscribes to [trackId] that [participantId] publishes on [remoteSessionId]. */
    suspend fun subscribeTrack(
        remoteSessionId: String,
        trackId: String,
        kind: TrackKind = TrackKind.AUDIO,
        participantId: String = "",
    ): RemoteTrack {
        val session = checkNotNull(_sessionId) { "subscribeTrack before join" }
        val payload = callNetwork.subscribeTrack(session, remoteSessionId, trackName = trackId, sdp = "").getOrThrow()
        return RemoteTrack(payload.trackId.ifBlank { trackId }, kind, participantId)
    }

    suspend fun unpublishTrack(track: LocalTrack) {
        SeldaroLogger.d("CallClient", "unpublishTrack(${track.id})")
        published -= track
        _sessionId?.let { callNetwork.stopTrack(it, track.id).getOrThrow() }
    }

    suspend fun unsubscribeTrack(track: RemoteTrack) {
        SeldaroLogger.d("CallClient", "unsubscribeTrack(${track.id})")
    }

    suspend fun leave() {
        published.toList().forEach { runCatching { unpublishTrack(it) } }
        _sessionId = null
        SeldaroLogger.d("CallClient", "leave")
    }

    private val published = java.util.concurrent.CopyOnWriteArrayList<LocalTrack>()
    @Volatile private var _sessionId: String? = null
    /**
     * True only while a session id is held. leave clears it.
     */
    val isJoined: Boolean get() = _sessionId != null
    val sessionId: String? get() = _sessionId
}
