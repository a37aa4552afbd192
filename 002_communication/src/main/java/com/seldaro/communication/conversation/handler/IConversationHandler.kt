/*
 * Contract for conversation helpers: binding a view model, deriving unread state, and ordering or
 * filtering conversation lists by activity or participant.
 */
package com.seldaro.communication.conversation.handler

import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.core.feature.chat.conversation.model.Conversation

interface IConversationHandler {
    fun setup(model:ConversationViewModel)
    fun getUnreadCount(conversation: Conversation): Int
    fun sortByLastActivity(conversations: List<Conversation>): List<Conversation>
    fun filterByParticipant(conversations: List<Conversation>, userId: String): List<Conversation>
}
