package com.seldaro.communication.message.viewModel

import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest

/**
 * Confirms the [created] message for the conversation of [request] via
 * [MessageViewModel.confirmSent].
 */
private suspend fun MessageViewModel.sendConfirmation(request: CreateMessageRequest, created: Message) {
    // The conversation id comes from the request, not from the created message.
    confirmSent(request.conversationId, created)
}
