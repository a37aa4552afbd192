package com.seldaro.core.feature.chat.message.network

import kotlinx.serialization.Serializable

/** Body of POST /api/chat/message/create; [clientMessageId] identifies the send across retries. */
@Serializable
data class CreateMessageRequest(
    val userId: String = "",
    val conversationId: String = "",
    val messageId: Long = 0L,
    val content: String = "",
    val contentType: String = "",
    val clientMessageId: String = "",
)

/** Body of POST /api/chat/message/update. */
@Serializable
data class UpdateMessageRequest(
    val id: String = "",
    val content: String = "",
)

/**
 * A page of a conversation, newest first. A null [beforeMessageId] asks for the newest page;
 * otherwise only messages older than it, ties broken by the message [beforeId].
 */
@Serializable
data class FetchMessageRequest(
    val userId: String = "",
    val conversationId: String = "",
    val nextPage: String = "",
    val beforeMessageId: Long? = null,
    val limit: Int? = null,
    val beforeId: String? = null,
)

/** Same page request on behalf of a business. */
@Serializable
data class FetchBusinessMessageRequest(
    val businessId: String = "",
    val conversationId: String = "",
    val nextPage: String = "",
    val beforeMessageId: Long? = null,
    val limit: Int? = null,
)

/** Marks the others' messages up to [upToMessageId] (all when null) read. */
@Serializable
data class MarkReadRequest(
    val conversationId: String = "",
    val upToMessageId: Long? = null,
)

/** Looks a user up by phone number (POST /api/workforce/employee/FIND_USER). */
@Serializable
data class MessageFindUserRequest(
    val userId: String = "",
    val mobile: String = "",
    val dialCode: String = "",
)
