package com.seldaro.communication.conversation.viewModel

import com.seldaro.core.feature.chat.conversation.model.Conversation

private const val TAG = "ConversationViewModel"

private fun Conversation.includes(userId: String): Boolean {
    // A blank id would otherwise match empty entries, such as from a trailing comma.
    if (userId.isBlank()) return false
    return this.userId == userId ||
            participants.splitToSequence(',').any { it.trim() == userId }
}
