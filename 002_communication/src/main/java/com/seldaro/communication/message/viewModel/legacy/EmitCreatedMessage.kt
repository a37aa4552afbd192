package com.seldaro.communication.message.viewModel.legacy

import com.seldaro.core.feature.chat.message.model.Message

/**
 * Merge a newly created message into the list for the given conversation.
 */
internal suspend fun MessageViewModel.emitCreatedMessage(
    conversationId: String,
    created: Message
) {
    // Wrap the single message in a list so it goes through the same merge path as loaded batches.
    emitMergedForConversation(conversationId, listOf(created))
}
