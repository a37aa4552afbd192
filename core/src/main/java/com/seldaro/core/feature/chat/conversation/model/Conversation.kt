package com.seldaro.core.feature.chat.conversation.model

import com.seldaro.core.model.BaseModel
import kotlinx.serialization.Serializable

/**
 * A chat thread. [participants] is a comma-separated list of user ids, [isGroup] is 1 for a group,
 * [lastActivityAt] and the base timestamps are ISO-8601 strings.
 */
@Serializable
data class Conversation(
    override var id: String = "",
    val userId: String = "",
    val participants: String = "",
    val isGroup: Int = 0,
    val groupName: String = "",
    val lastMessage: String = "",
    val lastSeen: String = "",
    val lastActivityAt: String = "",
    val projectId: String = "",
    val businessId: String = "",
    override var createdAt: String = "",
    override var updatedAt: String = "",
) : BaseModel
