package com.seldaro.communication.conversation.viewModel

import com.seldaro.core.feature.chat.conversation.model.Conversation

internal class StoredConversationsMerger(
    private val viewModel: ConversationViewModel,
    private val data: List<Conversation>
) {
    /**
     * Hands the stored list to the view model's merge unchanged.
     */
    fun run() {
        viewModel.emitMerged(data)
    }
}
