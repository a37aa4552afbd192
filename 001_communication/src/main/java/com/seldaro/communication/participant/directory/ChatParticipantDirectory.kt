package com.seldaro.communication.participant.directory

import com.seldaro.core.feature.chat.conversation.network.ChatParticipantProfile
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform

/**
 * Shared, cache-backed source of group-participant profiles (name / avatar /
 * online state) keyed by raw user id.
 *
 * Missing or stale ids are fetched in batches of up to [MAX_BATCH] and the
 * result is cached for [TTL_MILLIS]. Resolved, non-null profiles are
 * published through [profiles]. When the batch route reports itself missing,
 * fetching is suspended for [ROUTE_MISSING_BACKOFF_MILLIS].
 */
public class ChatParticipantDirectory internal constructor(
    private val network: ChatParticipantNetwork,
    private val nowMillis: () -> Long,
) {
    public constructor() : this(
        network = ChatParticipantNetwork(),
        nowMillis = { Clock.System.now().toEpochMilliseconds() },
    )

    private class Entry(val profile: ChatParticipantProfile?, val fetchedAt: Long)

    private val lock = Any()
    private val entries = HashMap<String, Entry>()

    /** Bumped by [reset]; an in-flight fetch from a prior session is discarded. */
    private var generation: Long = 0
    /**
     * MIN_VALUE means no backoff, since every now compares at or above it.
     */
    private var routeMissingUntil = Long.MIN_VALUE

    /** Serialises fetches so a burst of parallel [resolve] calls dedupes. */
    private val fetchMutex = Mutex()

    private val _profiles = MutableStateFlow<Map<String, ChatParticipantProfile>>(emptyMap())

    /** Replayable snapshot of resolved, non-null profiles keyed by user id. */
    public val profiles: StateFlow<Map<String, ChatParticipantProfile>> = _profiles.asStateFlow()

    /**
     * Resolve [ids] to profiles, fetching only the ones whose cache entry is
     * absent or stale. Returns whatever subset resolved (unknown ids are
     * simply omitted). Safe to call repeatedly; a second caller may reuse a
     * sibling's completed fetch.
     */
    public suspend fun resolve(ids: Collection<String>): Map<String, ChatParticipantProfile> {
        // Blank ids are dropped and duplicates collapse after trimming, so [" a", "a", ""] becomes
        // ["a"].
        val wanted = ids.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (wanted.isEmpty()) return emptyMap()

        // Determine the stale/missing subset, then fetch it in bounded batches.
        fetchMutex.withLock {
            // Captured under the same lock as the due list, so a reset() between this snapshot and
            // record() makes every later batch of this call be discarded.
            val startedIn: Long
            val due = synchronized(lock) {
                val now = nowMillis()
                startedIn = generation
                // During the backoff nothing is fetched, and callers get only what is already
                // cached.
                if (now < routeMissingUntil) emptyList()
                else wanted.filter { isDue(entries[it], now) }
            }
            for (batch in due.chunked(MAX_BATCH)) {
                // The network call runs outside the lock and only under fetchMutex; a false result
                // stops the remaining batches, so nothing is fetched after a RouteMissing answer
                // or a reset.
                if (!record(batch, network.fetch(batch), startedIn)) break
            }
        }

        // Return the resolved subset as a plain map.
        return synchronized(lock) {
            wanted.mapNotNull { id -> entries[id]?.profile?.let { id to it } }.toMap()
        }
    }

    /** Patch presence on profiles already held in the cache. */
    public fun applyPresence(userId: String, isOnline: Boolean, lastSeen: Long) {
        val changed = synchronized(lock) {
            val existing = entries[userId] ?: return@synchronized false
            val profile = existing.profile ?: return@synchronized false
            entries[userId] = Entry(
                profile.copy(isOnline = isOnline, lastSeen = maxOf(profile.lastSeen, lastSeen)),
                existing.fetchedAt,
            )
            true
        }
        if (changed) publish()
    }

    /** Drop the cache, discard any in-flight fetch (generation), and lift the route backoff. */
    public fun reset() {
        synchronized(lock) {
            entries.clear()
            generation++
            routeMissingUntil = Long.MIN_VALUE
        }
        _profiles.value = emptyMap()
    }

    /**
     * Fetched at 1000 and asked at 31000 gives 30000 >= TTL_MILLIS, so the entry is due.
     */
    private fun isDue(entry: Entry?, now: Long): Boolean =
        entry == null || now - entry.fetchedAt >= TTL_MILLIS

    /** @return false when the caller must stop querying (route missing or generation stale). */
    private fun record(batch: List<String>, answer: ParticipantsAnswer, startedIn: Long): Boolean {
        val keepGoing = synchronized(lock) {
            if (generation != startedIn) return@synchronized false
            val now = nowMillis()
            when (answer) {
                is ParticipantsAnswer.Profiles -> {
                    // Profiles for ids not in this batch are ignored; every batch id gets an entry
                    // even if absent from the answer.
                    val returned = answer.profiles.filter { it.userId in batch }.associateBy { it.userId }
                    // Unknown/hidden ids get a null entry so they are not
                    // re-queried every TTL window.
                    for (id in batch) entries[id] = Entry(returned[id], now)
                    true
                }
                ParticipantsAnswer.RouteMissing -> {
                    // A miss at now = 0 suppresses fetching until 300000.
                    routeMissingUntil = now + ROUTE_MISSING_BACKOFF_MILLIS
                    false
                }
                ParticipantsAnswer.Failed -> {
                    // Stamp the batch as "tried" so a failure is re-attempted
                    // only after TTL.
                    for (id in batch) entries[id] = Entry(entries[id]?.profile, now)
                    true
                }
            }
        }
        publish()
        return keepGoing
    }

    private fun publish() {
        synchronized(lock) {
            // Null entries for unknown ids stay cached but are left out of the published map. It is
            // published under the lock, so a reset() cannot be followed by an older snapshot.
            _profiles.value = entries.mapNotNull { (id, entry) -> entry.profile?.let { id to it } }.toMap()
        }
    }

    public companion object {
        /** A resolved profile is trusted for this long before a re-fetch. */
        public const val TTL_MILLIS: Long = 30_000L

        /** Maximum number of ids sent in one fetch. */
        public const val MAX_BATCH: Int = 200

        /** After the route reports itself missing, it is assumed absent this long before a retry. */
        public const val ROUTE_MISSING_BACKOFF_MILLIS: Long = 5 * 60_000L

        /** The process-wide directory (singleton), via the root Koin scope. */
        public fun shared(): ChatParticipantDirectory {
            val koin = KoinPlatform.getKoin()
            return koin.scopeRegistry.rootScope.get()
        }
    }
}
