/*
 * Saves older messages to the local table, then merges them into the conversation;
 * appendOlderMessages only reorders the arguments for the same call.
 */
package com.seldaro.communication.message.viewModel.legacy

import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.storage.table.chat.message.MessageDatabaseTable

internal suspend fun appendOlderMessages(older: List<Message>, viewModel: MessageViewModel, conversationId: String) = viewModel.insertOlderMessages(older, conversationId)

/**
 * Persist older messages and merge them into the conversation.
 */

internal suspend fun MessageViewModel.insertOlderMessages(
    older: List<Message>,
    conversationId: String
) {
    MessageDatabaseTable().insertAllSuspend(older)
    // Runs only after the suspending insert returns, so the rows are stored before the merge sees
    // them.
    emitMergedForConversation(conversationId, older)
}
