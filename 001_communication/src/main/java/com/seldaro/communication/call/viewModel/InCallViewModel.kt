package com.seldaro.communication.call.viewModel

import com.seldaro.communication.call.client.CallClient
import com.seldaro.communication.call.client.CallConnectionState
import com.seldaro.communication.call.client.CallEvent
import com.seldaro.communication.call.client.LocalTrack
import com.seldaro.communication.call.client.RemoteTrack
import com.seldaro.communication.call.client.TrackKind
import com.seldaro.communication.call.network.CallNetwork
import com.seldaro.communication.call.orchestrator.CallOrchestrator
import com.seldaro.communication.call.webrtc.IceServerProvider
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.communication.realtime.model.SocketEvent
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Owns a single call's transport + signaling lifecycle.
 *
 * Lifecycle:
 *  1. join()        — fetch ICE servers, create a session, join it and
 *                     publish the microphone track
 *  2. toggleMute()  — flip microphone Track
 *  3. toggleVideo() — publish or stop the camera track
 *  4. leave()       — idempotent; runs on a non-cancellable scope so
 *                     navigation/config-change cancellation can't cut cleanup
 *                     short.
 */
class InCallViewModel(
    private val callClient: CallClient = CallClient(),
    private val callNetwork: CallNetwork = CallNetwork.shared(),
    private val iceServerProvider: IceServerProvider = IceServerProvider.shared(),
    private val socket: CommunicationSocket = CommunicationSocket.shared(),
) : AppViewModel() {

    private val orchestrator = CallOrchestrator(callClient, socket)

    /**
     * Separate scope for cleanup — survives [scope] cancellation so navigation-away
     * teardown can complete.
     */
    private val teardownScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("InCallViewModel")
    )

    private val leaveMutex = Mutex()
    private var leaveCompleted = false
    /** The teardown [leave] launched last; a following [join] waits for it. */
    @Volatile private var pendingLeave: Job? = null

    private val _connectionState = MutableStateFlow(CallConnectionState.NEW)
    val connectionState: StateFlow<CallConnectionState> = _connectionState.asStateFlow()

    val remoteTracks: StateFlow<List<RemoteTrack>> get() = orchestrator.remoteTracks
    val participants: StateFlow<Set<String>> get() = orchestrator.participants

    private val _localTracks = MutableStateFlow<List<LocalTrack>>(emptyList())
    val localTracks: StateFlow<List<LocalTrack>> = _localTracks.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isVideoEnabled = MutableStateFlow(false)
    val isVideoEnabled: StateFlow<Boolean> = _isVideoEnabled.asStateFlow()

    private val _roomId = MutableStateFlow<String?>(null)
    val roomId: StateFlow<String?> = _roomId.asStateFlow()

    init {
        scope.launch {
            callClient.events.collect { event -> onCallEvent(event) }
        }
    }

    private fun onCallEvent(event: CallEvent) {
        // Error events are only logged and do not change the connection state; unlisted events are
        // ignored.
        when (event) {
            is CallEvent.ConnectionStateChanged ->
                _connectionState.value = event.state
            is CallEvent.Joined ->
                _connectionState.value = CallConnectionState.CONNECTED
            is CallEvent.Left ->
                _connectionState.value = CallConnectionState.CLOSED
            is CallEvent.Error ->
                SeldaroLogger.e(
                    "InCallViewModel",
                    "call error ${event.code}: ${event.message}"
                )
            else -> Unit
        }
    }

    /**
     * Joins [roomId] by creating a fresh Cloudflare session and dialing it.
     */
    fun join(roomId: String) {
        val leaving = pendingLeave
        scope.launch {
            // A leave() just before this join finishes its teardown first, so it cannot stop the
            // new call.
            leaving?.join()
            _roomId.value = roomId
            // Clearing the flag lets a leave() after this join tear down again, even if an earlier
            // call was already left.
            leaveMutex.withLock { leaveCompleted = false }
            _connectionState.value = CallConnectionState.CONNECTING
            try {
                // Refresh ICE servers before configuring the peer connection.
                val iceServers = iceServerProvider.fetch()
                callClient.configure(iceServers)

                val session = callNetwork.createSession(roomId).getOrNull()
                // On session failure we return before orchestrator.start(), so nothing is started
                // or published and the state stays FAILED.
                if (session == null) {
                    SeldaroLogger.e("InCallViewModel", "join: createSession failed for room=$roomId")
                    _connectionState.value = CallConnectionState.FAILED
                    return@launch
                }
                orchestrator.start()
                callClient.join(session.cloudflareSessionId)
                // Default to mic-only on join.
                val audio = callClient.publishTrack(TrackKind.AUDIO)
                // The audio track is added only after publishTrack returns; if it throws, the list
                // is unchanged. It then takes the mute flag, which may have been set before or
                // during the publish.
                _localTracks.update { it + audio }
                audio.isMuted = _isMuted.value
            } catch (cancel: CancellationException) {
                // Rethrown so cancelling [scope] ends the join quietly instead of reporting
                // FAILED.
                throw cancel
            } catch (t: Throwable) {
                SeldaroLogger.e("InCallViewModel", "join failed: ${t.message}", t)
                _connectionState.value = CallConnectionState.FAILED
            }
        }
    }

    /**
     * Leaves the call. Safe to call multiple times — the first invocation
     * does the cleanup; subsequent calls are no-ops. Runs teardown on
     * [teardownScope] rather than the cancellable [scope].
     */
    fun leave() {
        pendingLeave = teardownScope.launch { performLeave() }
    }

    /**
     * NonCancellable keeps orchestrator.stop() and callClient.leave() running to the end even if
     * the calling coroutine is cancelled mid-teardown.
     */
    private suspend fun performLeave() = withContext(NonCancellable) {
        leaveMutex.withLock {
            if (leaveCompleted) return@withLock
            // The flag is set before the work, so a teardown that throws is not retried by later
            // leave() calls; only join() clears it again.
            leaveCompleted = true
            // CancellationException is rethrown rather than swallowed; other
            // failures are logged. Observable state is reset in every case.
            try {
                orchestrator.stop()
                callClient.leave()
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (t: Throwable) {
                SeldaroLogger.e("InCallViewModel", "leave failed: ${t.message}", t)
            } finally {
                // Runs whether stop/leave succeeded or threw, so the UI always ends in CLOSED with
                // no local tracks and no room.
                _localTracks.value = emptyList()
                _isVideoEnabled.value = false
                _connectionState.value = CallConnectionState.CLOSED
                _roomId.value = null
            }
        }
    }

    /** Declines the ringing call [callId]: the caller and the other callees get CALL_DECLINED. */
    fun decline(callId: String) {
        socket.emit(SocketEvent.CALL_DECLINED, buildJsonObject { put("callId", callId) }.toString())
    }

    fun toggleMute() {
        val next = !_isMuted.value
        _isMuted.value = next
        // Only audio tracks already in the list are muted; the flag itself flips even when there
        // are none.
        _localTracks.value
            .filter { it.kind == TrackKind.AUDIO }
            .forEach { it.isMuted = next }
    }

    fun toggleVideo() {
        val next = !_isVideoEnabled.value
        scope.launch {
            try {
                if (next) {
                    // The guard keeps repeated enable requests from publishing a second video
                    // track.
                    if (_localTracks.value.none { it.kind == TrackKind.VIDEO } &&
                        _isVideoEnabled.value.not()
                    ) {
                        val video = callClient.publishTrack(TrackKind.VIDEO)
                        _localTracks.update { it + video }
                    }
                } else {
                    _localTracks.value
                        .filter { it.kind == TrackKind.VIDEO }
                        .forEach { _localTracks.update { tracks -> tracks - it }; it.stop() }
                }
                // Set only after publish or stop succeeds; on failure the flag keeps its old
                // value.
                _isVideoEnabled.value = next
            } catch (t: Throwable) {
                SeldaroLogger.e("InCallViewModel", "toggleVideo failed: ${t.message}", t)
            }
        }
    }

    override fun onCleared() {
        teardownScope.launch {
            try {
                performLeave()
            } finally {
                // Disposed only after performLeave() has stopped the orchestrator, even if that
                // teardown threw.
                orchestrator.dispose()
                // Cancel last, so the launched teardown body is allowed to
                // run to completion before its scope is torn down.
                teardownScope.cancel()
            }
        }
        // Teardown above is only launched here; it runs on [teardownScope], not [scope].
        super.onCleared()
    }

}
