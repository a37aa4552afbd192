/*
 * Passes messages read from storage for one conversation to the same merge step that created
 * messages use.
 */
package com.seldaro.communication.message.viewModel.legacy

import com.seldaro.core.feature.chat.message.model.Message

/**
 * Emit messages loaded from storage.
 */

internal suspend fun MessageViewModel.emitLoadedMessages(
    conversationId: String,
    data: List<Message>
) {
    emitMergedForConversation(conversationId, data)
}
