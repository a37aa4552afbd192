package com.seldaro.communication.participant.directory

import com.seldaro.communication.config.ChatContext
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.participant.resolver.ConnectionFilter
import com.seldaro.communication.participant.resolver.ParticipantProvider

/**
 * Composition, not inheritance: this adds a name source and delegates the other three methods
 * untouched, so a host that was relying on the default provider loses nothing.
 */
internal class DirectoryParticipantProvider(
    private val directory: ChatParticipantDirectory = ChatParticipantDirectory.shared(),
    private val fallback: ParticipantProvider? = null,
) : ParticipantProvider {

    override suspend fun resolve(userId: String): Participant? {
        // Looked up as a one-id batch; an id absent from the returned map counts as no hit.
        val directoryHit = directory.resolve(listOf(userId))[userId]

        // Prefer the directory only when it actually has something.
        if (directoryHit != null && directoryHit.displayName.isNotBlank()) {
            return Participant(userId, directoryHit.displayName)
        }

        // Directory has nothing, so give the host a chance to answer instead of inventing one.
        return fallback?.resolve(userId)
    }

    /**
     * Without a fallback this yields an empty list, and findByNumber yields null.
     */
    override suspend fun loadAvailable(context: ChatContext, referenceId: String): List<Participant> =
        fallback?.loadAvailable(context, referenceId).orEmpty()

    override suspend fun findByNumber(mobile: String, dialCode: String): Participant? =
        fallback?.findByNumber(mobile, dialCode)

    /**
     * With no fallback the list passes through unfiltered rather than emptied.
     */
    override suspend fun filterByAffinity(
        participants: List<Participant>,
        filter: ConnectionFilter,
    ): List<Participant> = fallback?.filterByAffinity(participants, filter) ?: participants
}
