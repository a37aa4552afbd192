package com.seldaro.communication.conversation.viewModel

import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.storage.table.chat.conversation.ConversationDatabaseTable

/**
 * Persists a conversation and reloads the list from storage.
 */
fun ConversationViewModel.insertAndLoad(conversation: Conversation) {
    ConversationDatabaseTable().insert(conversation)
    // The list is reloaded so it includes the row just inserted.
    loadFromStorage()
}
