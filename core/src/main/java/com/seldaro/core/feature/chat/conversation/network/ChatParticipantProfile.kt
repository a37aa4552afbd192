package com.seldaro.core.feature.chat.conversation.network

import kotlinx.serialization.Serializable

/** Name and presence of a chat participant; [lastSeen] is epoch milliseconds. */
@Serializable
data class ChatParticipantProfile(
    val userId: String = "",
    val displayName: String = "",
    val isOnline: Boolean = false,
    val lastSeen: Long = 0L,
)
