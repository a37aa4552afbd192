package com.seldaro.communication.config

import com.seldaro.communication.participant.resolver.ParticipantProvider

/**
 * Configuration that selects the chat context and wires the provider that
 * resolves participants.
 */
data class CommunicationConfig(
    val context: ChatContext = ChatContext.PEER,
    val participantProvider: ParticipantProvider? = null,
    /** Business identifier. */
    val businessId: String = "",
    val enableCalls: Boolean = false,
    val enableMediaSharing: Boolean = true,
    val enableContactSync: Boolean = false,
    val enableReadReceipts: Boolean = true,
    val enableTypingIndicators: Boolean = true,
    val enableRealtime: Boolean = true,
    /** Messages per history page. */
    val messagePageSize: Int = 50,
    /** Host-provided action used to invite a contact. */
    val onInviteContact: ((userId: String, name: String) -> Unit)? = null
)
