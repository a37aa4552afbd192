/*
 * Answers conversation queries. Unread counts come from the repository's current map, while
 * sorting and participant filtering work only on the list passed in. The shared() instance and the
 * repository field both come from Koin's root scope, so Koin must be started before either is
 * used.
 */
package com.seldaro.communication.conversation.handler

import com.seldaro.communication.conversation.repository.ConversationRepository
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class ConversationHandler : DomainHandler<ConversationViewModel>(), IConversationHandler {
    companion object {
        fun shared(): ConversationHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    private val repository: ConversationRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    fun getRepository(): ConversationRepository = repository

    /**
     * A conversation with no entry in the map counts as 0 unread.
     */
    override fun getUnreadCount(conversation: Conversation): Int =
        repository.unreadCounts.value[conversation.id] ?: 0

    /**
     * Sorts newest activity first, and conversations with equal times keep their input order
     * because the sort is stable.
     */
    override fun sortByLastActivity(conversations: List<Conversation>): List<Conversation> =
        conversations.sortedByDescending { it.lastActivityAt }

    // participants is a comma-separated list of user ids
    override fun filterByParticipant(conversations: List<Conversation>, userId: String): List<Conversation> =
        conversations.filter { it.participants.split(",").map { p -> p.trim() }.contains(userId) }
}
