/*
 * Envelopes of the conversation service, each a status, a message and a payload: a Conversation, a
 * SeldaroUser or a list of participant profiles.
 */
package com.seldaro.core.feature.chat.conversation.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.chat.conversation.model.Conversation
import kotlinx.serialization.Serializable

/** An inbox page; [unreadCounts] maps conversation id to the caller's unread count. */
@Serializable
data class FetchConversationResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Conversation> = emptyList(),
    val unreadCounts: Map<String, Int> = emptyMap(),
)

/**
 * An absent payload decodes to null.
 */
@Serializable
data class CreateConversationResponse(
    val status: String = "",
    val message: String = "",
    val payload: Conversation? = null,
)

@Serializable
data class UpdateConversationResponse(
    val status: String = "",
    val message: String = "",
    val payload: Conversation? = null,
)

/**
 * A null payload means the answer carried no user.
 */
@Serializable
data class ConversationFindUserResponse(
    val status: String = "",
    val message: String = "",
    val payload: SeldaroUser? = null,
)

/**
 * Unlike the single-item answers here, an absent payload decodes to an empty list, not null.
 */
@Serializable
data class ChatParticipantsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ChatParticipantProfile> = emptyList(),
)
