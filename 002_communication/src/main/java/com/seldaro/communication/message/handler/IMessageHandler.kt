/*
 * Declares how a MessageViewModel is attached and how outgoing text or media Message objects are
 * built for a conversation and sender.
 */
package com.seldaro.communication.message.handler

import com.seldaro.communication.message.viewModel.MessageViewModel
import com.seldaro.core.feature.chat.message.model.Message

interface IMessageHandler {
    fun setup(model: MessageViewModel)
    fun buildTextMessage(
        text: String,
        conversationId: String,
        senderId: String
    ): Message
    /**
     * type becomes the message's content type, such as one of the MessageContentType tags.
     */
    fun buildMediaMessage(
        mediaUrl: String,
        type: String,
        conversationId: String,
        senderId: String
    ): Message
}
