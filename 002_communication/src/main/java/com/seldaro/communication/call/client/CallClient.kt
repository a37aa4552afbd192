package com.seldaro.communication.call.client

import com.seldaro.core.feature.call.model.IceServer
import com.seldaro.core.log.SeldaroLogger

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class CallClient {
    /**
     * With no replay, events emitted before anyone collects are dropped. The 64-slot buffer lets
     * emit return without suspending while collectors lag, until it fills.
     */
    private val _events = MutableSharedFlow<CallEvent>(replay = 0, extraBufferingCapacity = 64)
    val events: SharedFlow<CallEvent> get() = _events.asSharedFlow()

    fun configure(iceServers: List<IceServer>) {
        SeldaroLogger.d("CallClient", "configure(iceServers=${iceServers.size})")
    }

    suspend fun join(sessionId: String) {
        SeldaroLogger.w("CallClient", "join: SFU mode not yet implemented on JVM")
        _events.emit(CallEvent.Error("not_implemented", "SFU mode pending on JVM"))
    }

    suspend fun publishTrack(kind: TrackKind): LocalTrack {
        SeldaroLogger.w("CallClient", "publishTrack($kind): SFU mode not yet implemented on JVM")
        return LocalTrack("stub", kind)
    }

    suspend fun subscribeTrack(remoteSessionId: String, trackId: String): RemoteTrack {
        SeldaroLogger.w("CallClient", "subscribeTrack(remoteSessionId=$remoteSessionId, trackId=$trackId): SFU mode not yet implemented on JVM")
        return RemoteTrack(trackId, TrackKind.AUDIO, "")
    }

    suspend fun unpublishTrack(track: LocalTrack) {
        SeldaroLogger.d("CallClient", "unpublishTrack(${track.id})")
    }

    suspend fun unsubscribeTrack(track: RemoteTrack) {
        SeldaroLogger.d("CallClient", "unsubscribeTrack(${track.id})")
    }

    suspend fun leave() {
        _sessionId = null
        SeldaroLogger.d("CallClient", "leave")
    }

    private var _sessionId: String? = null
    /**
     * True only while a session id is held. leave clears it.
     */
    val isJoined: Boolean get() = _sessionId != null
    val sessionId: String? get() = _sessionId
}
