/*
 * Builds Message objects for text and media content, stamping each with sender, conversation and a
 * time-based id; neither builder touches the repository or sends anything, they only return the
 * new Message.
 */
package com.seldaro.communication.message.handler

import com.seldaro.communication.message.model.MessageContentType
import com.seldaro.communication.message.repository.MessageRepository
import com.seldaro.communication.message.viewModel.MessageViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.handler.DomainHandler
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

@OptIn(ExperimentalTime::class)
class MessageHandler: DomainHandler<MessageViewModel>(), IMessageHandler {

    /**
     * Resolved once from SeldaroKoin when the handler is constructed.
     */
    val repository: MessageRepository = SeldaroKoin.get()

    /**
     * messageId is the current epoch second, so messages built within the same second share an id;
     * text is trimmed, so "  hi " is stored as "hi".
     */
    override fun buildTextMessage(
        text: String,
        conversationId: String,
        senderId: String
    ): Message = Message(
        userId = senderId,
        conversationId = conversationId,
        messageId = Clock.System.now().epochSeconds,
        content = text.trim(),
        contentType = MessageContentType.TEXT
    )

    /**
     * Unlike the text builder, the URL is kept untrimmed and type passes straight through as
     * contentType without being checked against MessageContentType.
     */
    override fun buildMediaMessage(
        mediaUrl: String,
        type: String,
        conversationId: String,
        senderId: String
    ) : Message = Message(
        userId = senderId,
        conversationId = conversationId,
        messageId = Clock.System.now().epochSeconds,
        content = mediaUrl,
        contentType = type
    )

    companion object {
        // Returns whatever instance SeldaroKoin provides; this class adds no caching of its own.
        fun shared(): MessageHandler {
            return SeldaroKoin.get<MessageHandler>()
        }
    }
}
