package com.seldaro.core.feature.chat.conversation.network

import kotlinx.serialization.Serializable

/** Inbox of [userId]; a blank [paginationCursor] asks for the first page. */
@Serializable
data class FetchConversationRequest(
    val userId: String = "",
    val paginationCursor: String = "",
)

/** Inbox of a business; a blank [paginationCursor] asks for the first page. */
@Serializable
data class FetchBusinessConversationRequest(
    val businessId: String = "",
    val paginationCursor: String = "",
)

/** Creates a conversation; [participants] is a comma-separated list of user ids. */
@Serializable
data class CreateConversationRequest(
    val userId: String = "",
    val participants: String = "",
    val isGroup: Int = 0,
    val groupName: String = "",
    val businessId: String = "",
    val projectId: String = "",
)

/** Gets or creates the 1:1 conversation with [otherUserId] (optionally within a gathering). */
@Serializable
data class DirectConversationRequest(
    val otherUserId: String = "",
    val gatheringId: String = "",
)

/** Gets or creates the group conversation of a gathering. */
@Serializable
data class GatheringConversationRequest(
    val gatheringId: String = "",
    val groupName: String = "",
    val participants: String = "",
)

/** Renames a conversation or changes its participants; a null field is left unchanged. */
@Serializable
data class UpdateConversationRequest(
    val conversationId: String = "",
    val groupName: String? = null,
    val participants: String? = null,
)

/** Looks a user up by phone number. */
@Serializable
data class ConversationFindUserRequest(
    val userId: String = "",
    val mobile: String = "",
    val dialCode: String = "",
)

/** Profiles of the given user ids (POST /api/chat/participants). */
@Serializable
data class ChatParticipantsRequest(
    val userIds: List<String> = emptyList(),
)
