package com.seldaro.core.feature.chat.message.model

import com.seldaro.core.model.BaseModel
import kotlinx.serialization.Serializable

/**
 * A chat message. [messageId] is the sender's epoch-seconds stamp, used as display time and as
 * the ordering and paging key; [contentType] is "TEXT", "IMAGE", "VIDEO", "AUDIO", "FILE", …;
 * [isRead] is 1 once read, at [readTime]. [readTime], [sentTime] and the base timestamps are ISO-8601.
 */
@Serializable
data class Message(
    override var id: String = "",
    val userId: String = "",
    val conversationId: String = "",
    val messageId: Long = 0L,
    val content: String = "",
    val contentType: String = "",
    val isRead: Int = 0,
    val readTime: String = "",
    val sentTime: String = "",
    override var createdAt: String = "",
    override var updatedAt: String = "",
) : BaseModel
