package com.seldaro.communication.message.handler

import com.seldaro.communication.message.repository.MessageRepository
import com.seldaro.communication.message.viewModel.MessageViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.handler.DomainHandler
import kotlin.time.Clock

class MessageHandler : DomainHandler<MessageViewModel>(), IMessageHandler {
    val repository: MessageRepository = SeldaroKoin.get()

    companion object {
        fun shared(): MessageHandler = SeldaroKoin.get()
    }

    /**
     * Text is trimmed before storing. createdAt is whole epoch seconds, so messages built within
     * the same second share a timestamp.
     */
    override fun buildTextMessage(
        text: String,
        conversationId: String,
        senderId: String,
    ): Message = Message(
        senderId = senderId,
        conversationId = conversationId,
        createdAt = Clock.System.now().epochSeconds,
        text = text.trim(),
        type = "TEXT",
    )

    /**
     * The media URL goes into the text field, and type is passed through unchanged, unlike text
     * messages, which are always "TEXT".
     */
    override fun buildMediaMessage(
        mediaUrl: String,
        type: String,
        conversationId: String,
        senderId: String,
    ): Message = Message(
        senderId = senderId,
        conversationId = conversationId,
        createdAt = Clock.System.now().epochSeconds,
        text = mediaUrl,
        type = type,
    )
}
