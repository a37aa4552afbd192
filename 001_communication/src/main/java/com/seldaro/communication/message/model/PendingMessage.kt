/*
 * Describes an outgoing message by its client id, content and send state.
 */
package com.seldaro.communication.message.model

data class PendingMessage(
    val clientMessageId: String,
    val conversationId: String,
    val content: String,
    val contentType: String,
    val state: PendingMessageState,
)
