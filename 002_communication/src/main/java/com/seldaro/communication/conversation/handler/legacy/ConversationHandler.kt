/*
 * Implements the conversation helpers as pure list operations over Conversation fields, with the
 * handler and its repository taken from the Koin root scope. Unread state comes from lastSeen,
 * ordering from updatedAt, and membership from the comma-separated participants string.
 */
package com.seldaro.communication.conversation.handler.legacy

import com.seldaro.communication.conversation.handler.IConversationHandler
import com.seldaro.communication.conversation.repository.ConversationRepository
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

internal class ConversationHandler : DomainHandler<ConversationViewModel>(), IConversationHandler {
    companion object {
        fun shared(): ConversationHandler {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }

    /**
     * This is resolved when the handler is constructed, so Koin must already hold a
     * ConversationRepository definition or construction fails.
     */
    val repository: ConversationRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    override fun getUnreadCount(conversation: Conversation): Int {
        // The result is a flag, not a message count: a blank lastSeen such as "  " gives 1, and
        // any other text gives 0.
        return if (conversation.lastSeen.isBlank()) 1 else 0
    }

    override fun sortByLastActivity(conversations: List<Conversation>): List<Conversation> {
        return conversations.sortedByDescending { it.updatedAt }
    }

    override fun filterByParticipant(
        conversations: List<Conversation>,
        userId: String
    ): List<Conversation> {
        // The string is split on commas and each entry trimmed, so "u1, u2" matches "u2". Entries
        // must match exactly, so "u22" does not match "u2".
        return conversations.filter { conv ->
            conv.participants.split(",").map { it.trim() }.contains(userId)
        }
    }
}
