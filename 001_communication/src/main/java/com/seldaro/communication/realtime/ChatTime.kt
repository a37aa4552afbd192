package com.seldaro.communication.realtime

import kotlin.time.Instant

/**
 * Orders chat/task list entries by their wire `*_at` timestamps.
 *
 * [Instant.parse] accepts both a `Z` and a `±HH:MM` offset and any fraction length, so
 * comparing the parsed [Instant]s ranks rows by time regardless of the string shape.
 */
object ChatTime {

    /**
     * Parses a wire timestamp to an [Instant], or `null` when blank/unparseable.
     */
    fun instantOrNull(value: String): Instant? = value
        .takeIf { it.isNotBlank() }
        ?.let {
            try {
                // Trimmed because Instant.parse rejects surrounding whitespace, which the blank
                // check above lets through.
                Instant.parse(it.trim())
            } catch (e: IllegalArgumentException) {
                // A malformed timestamp becomes null rather than throwing, so one bad row cannot
                // break a sort.
                null
            }
        }

    /**
     * Orders two wire timestamps by instant; unparseable values rank as the oldest, with a raw
     * string tie-break so the order stays total.
     */
    fun compare(a: String, b: String): Int {
        // Blank or unparseable values map to DISTANT_PAST, which sorts below every real timestamp.
        val instantA = instantOrNull(a) ?: Instant.DISTANT_PAST
        val instantB = instantOrNull(b) ?: Instant.DISTANT_PAST
        // Equal instants, such as the same moment written with "Z" and with "+00:00", fall back to
        // raw string order, so only identical strings compare as 0.
        return instantA.compareTo(instantB).takeIf { it != 0 } ?: a.compareTo(b)
    }

    /** `true` when [candidate] is strictly later than [than]. */
    fun isLater(candidate: String, than: String): Boolean = compare(candidate, than) > 0

    /** Returns the later of two timestamps (ties keep [a]). */
    fun later(a: String, b: String): String = if (isLater(b, a)) b else a

    /** Newest-first (descending by instant) comparator over items with a wire timestamp. */
    fun <T> newestFirst(timestamp: (T) -> String): Comparator<T> =
        Comparator { left, right -> compare(timestamp(right), timestamp(left)) }
}
