package com.seldaro.communication.participant.resolver

import com.seldaro.communication.config.ChatContext
import com.seldaro.communication.participant.model.Participant

/**
 * Host-app implements this to give the library access to its participant data.
 * All profile resolution goes through this interface.
 */
interface ParticipantProvider {

    /**
     * Load participants available to chat within [context].
     *
     * [context] is app-defined; it carries whatever scoping the app needs.
     */
    suspend fun loadAvailable(
        context      : ChatContext,
        referenceId  : String = ""
    ): List<Participant>

    /**
     * Resolve a single participant by their user ID.
     */
    suspend fun resolve(userId: String): Participant?

    /**
     * Apply app-specific filters to an existing participant list.
     * Return input unchanged if no app-specific filters needed.
     */
    suspend fun filterByAffinity(
        participants : List<Participant>,
        filter       : ConnectionFilter
    ): List<Participant> = participants

    /**
     * Look up a participant by dial-code + number.
     * Returns null when no participant is found.
     */
    suspend fun findByNumber(
        mobile  : String,
        dialCode: String
    ): Participant? = null
}
