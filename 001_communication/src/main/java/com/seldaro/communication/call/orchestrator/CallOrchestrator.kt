package com.seldaro.communication.call.orchestrator

import com.seldaro.communication.call.client.CallClient
import com.seldaro.communication.call.client.RemoteTrack
import com.seldaro.communication.call.client.TrackKind
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Bridges the signaling plane and the media plane for a multi-participant call.
 *
 * `CallOrchestrator` listens to room/track signaling events emitted by
 * [CommunicationSocket] and reacts by subscribing to the corresponding
 * media tracks on [CallClient] and tracking them in [remoteTracks].
 *
 * Lifecycle:
 * 1. Construct with both collaborators.
 * 2. Call [start] to install socket listeners and start consuming events.
 * 3. Call [stop] (or [dispose]) when the call ends.
 */
class CallOrchestrator(
    private val callClient: CallClient,
    private val socket: CommunicationSocket,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("CallOrchestrator")),
) {
    private val _remoteTracks = MutableStateFlow<List<RemoteTrack>>(emptyList())
    /** Snapshot of currently subscribed remote tracks. */
    val remoteTracks: StateFlow<List<RemoteTrack>> = _remoteTracks.asStateFlow()

    private val _participants = MutableStateFlow<Set<String>>(emptySet())
    /** Set of participant identity ids currently in the room. */
    val participants: StateFlow<Set<String>> = _participants.asStateFlow()

    /** participantId -> remoteSessionId cache, populated as signaling arrives. */
    private val participantSessions = mutableMapOf<String, String>()
    /** trackId -> participantId owner, so we can drop a participant's tracks on leave. */
    private val trackOwners = mutableMapOf<String, String>()
    private val mutex = Mutex()

    private var roomEvents = Channel<RoomEvent>(Channel.UNLIMITED)
    private var consumerJob: Job? = null
    /** The reset launched by the last [stop]; the next start's consumer waits for it. */
    private var resetJob: Job? = null

    /** Installs the socket listeners and starts consuming room events on a fresh channel. */
    fun start() {
        // Each start gets its own channel, and the listeners below capture it. Callbacks left over
        // from an earlier start then send into that start's closed channel, where trySend fails
        // without throwing and the event is dropped.
        roomEvents = Channel(Channel.UNLIMITED)
        val channel = roomEvents
        val reset = resetJob
        // Events of this start queue in its channel until the previous stop's reset has run, so
        // the reset cannot clear what this start records.
        consumerJob = scope.launch { reset?.join(); consumeRoomEvents(channel) }
        // Forward socket callbacks into this start's channel.
        val joined: (String, String, String) -> Unit = { _, participantId, sessionId ->
            channel.trySend(RoomEvent.Joined(participantId, sessionId))
        }
        val left: (String, String) -> Unit = { _, participantId ->
            channel.trySend(RoomEvent.Left(participantId))
        }
        val published: (String, String, String, String, String) -> Unit = { _, participantId, sessionId, trackId, kind ->
            channel.trySend(RoomEvent.TrackPublished(participantId, sessionId, trackId, kind))
        }
        val unpublished: (String, String, String) -> Unit = { _, _, trackId ->
            channel.trySend(RoomEvent.TrackUnpublished(trackId))
        }
        installedOnJoined = joined
        installedOnLeft = left
        installedOnPublished = published
        installedOnUnpublished = unpublished
        // The channel is UNLIMITED, so trySend from these callbacks never fails for capacity while
        // the channel is open. Events are handled one at a time, in arrival order, by the single
        // consumer.
        socket.onCallParticipantJoined = joined
        socket.onCallParticipantLeft = left
        socket.onCallTrackPublished = published
        socket.onCallTrackUnpublished = unpublished
    }

    fun stop() {
        // Only clear a callback if it is still the one this instance installed, so a handler set
        // by someone else after start is left in place.
        if (socket.onCallParticipantJoined == installedOnJoined) socket.onCallParticipantJoined = null
        if (socket.onCallParticipantLeft == installedOnLeft) socket.onCallParticipantLeft = null
        if (socket.onCallTrackPublished == installedOnPublished) socket.onCallTrackPublished = null
        if (socket.onCallTrackUnpublished == installedOnUnpublished) socket.onCallTrackUnpublished = null
        installedOnJoined = null
        installedOnLeft = null
        installedOnPublished = null
        installedOnUnpublished = null
        // Closing the channel ends the consumer's for loop once the queued events are drained.
        roomEvents.close()
        val consumer = consumerJob
        consumerJob = null
        // Cache and flow resets run on the scope, after the old consumer has drained its events,
        // so they wait for the mutex instead of blocking the caller.
        resetJob = scope.launch {
            consumer?.join()
            mutex.withLock {
                participantSessions.clear()
                trackOwners.clear()
            }
            _participants.value = emptySet()
            _remoteTracks.value = emptyList()
        }
    }

    /** [stop]s and cancels the orchestrator's [scope]; the flows are emptied here, as the reset is cancelled with it. */
    fun dispose() {
        stop()
        scope.cancel()
        _participants.value = emptySet()
        _remoteTracks.value = emptyList()
    }

    private sealed interface RoomEvent {
        data class Joined(val participantId: String, val remoteSessionId: String) : RoomEvent
        data class Left(val participantId: String) : RoomEvent
        data class TrackPublished(val participantId: String, val remoteSessionId: String, val trackId: String, val kind: String) : RoomEvent
        data class TrackUnpublished(val trackId: String) : RoomEvent
    }

    private var installedOnJoined: ((String, String, String) -> Unit)? = null
    private var installedOnLeft: ((String, String) -> Unit)? = null
    private var installedOnPublished: ((String, String, String, String, String) -> Unit)? = null
    private var installedOnUnpublished: ((String, String, String) -> Unit)? = null

    private suspend fun consumeRoomEvents(channel: Channel<RoomEvent>) {
        for (event in channel) {
            try {
                when (event) {
                    is RoomEvent.Joined -> onParticipantJoined(event.participantId, event.remoteSessionId)
                    is RoomEvent.Left -> onParticipantLeft(event.participantId)
                    is RoomEvent.TrackPublished ->
                        onTrackPublished(event.participantId, event.remoteSessionId, event.trackId, event.kind)
                    is RoomEvent.TrackUnpublished -> onTrackUnpublished(event.trackId)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the loop. Any other failure is
                // logged and the next event is still handled.
                throw e
            } catch (t: Throwable) {
                SeldaroLogger.e("CallOrchestrator", "room event handling failed: ${t.message}", t)
            }
        }
    }

    private suspend fun onParticipantJoined(participantId: String, remoteSessionId: String) {
        mutex.withLock {
            // An empty session id never overwrites a cached one.
            if (remoteSessionId.isNotEmpty()) participantSessions[participantId] = remoteSessionId
        }
        _participants.update { it + participantId }
    }

    private suspend fun onParticipantLeft(participantId: String) {
        // The owned track ids are collected and removed under the lock. The tracks flow is then
        // filtered with that list outside the lock.
        val orphanTrackIds = mutex.withLock {
            participantSessions.remove(participantId)
            val owned = trackOwners.filterValues { it == participantId }.keys.toList()
            owned.forEach { trackOwners.remove(it) }
            owned
        }
        _participants.update { it - participantId }
        // A participant who owns no tracks leaves the tracks flow untouched.
        if (orphanTrackIds.isNotEmpty()) {
            _remoteTracks.update { tracks -> tracks.filter { it.id !in orphanTrackIds } }
        }
    }

    private suspend fun onTrackPublished(participantId: String, remoteSessionId: String, trackId: String, kind: String) {
        val sessionId = mutex.withLock {
            // A non-empty session id refreshes the cache. An empty one falls back to the cached
            // id, and if that is empty too the track is skipped.
            if (remoteSessionId.isNotEmpty()) {
                participantSessions[participantId] = remoteSessionId
                remoteSessionId
            } else {
                participantSessions[participantId].orEmpty()
            }
        }
        if (sessionId.isEmpty()) {
            SeldaroLogger.w("CallOrchestrator", "track $trackId from $participantId has no known session id; cannot subscribe yet")
            return
        }
        try {
            // The subscribe call runs without holding the mutex, so other handlers can use the
            // maps while it suspends.
            val trackKind = TrackKind.entries.firstOrNull { it.name.equals(kind, ignoreCase = true) } ?: TrackKind.AUDIO
            val track = callClient.subscribeTrack(sessionId, trackId, trackKind, participantId)
            mutex.withLock { trackOwners[trackId] = participantId }
            // A track whose id is already listed is not added twice.
            _remoteTracks.update { current ->
                if (current.any { it.id == track.id }) current else current + track
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation still propagates. Other subscribe failures are logged, and
            // the track is neither recorded nor listed.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("CallOrchestrator", "subscribe failed for track $trackId: ${t.message}", t)
        }
    }

    private suspend fun onTrackUnpublished(trackId: String) {
        mutex.withLock { trackOwners.remove(trackId) }
        // Tracks are matched by id. An unknown id leaves both the map and the list unchanged.
        _remoteTracks.update { tracks -> tracks.filter { it.id != trackId } }
    }
}
