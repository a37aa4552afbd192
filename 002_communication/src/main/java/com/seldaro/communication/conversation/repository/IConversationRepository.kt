package com.seldaro.communication.conversation.repository

import com.seldaro.core.feature.chat.conversation.model.Conversation
import kotlinx.coroutines.flow.StateFlow

interface IConversationRepository {
    /**
     * These are nullable here, but ConversationRepository exposes non-null values that start as ""
     * and an empty list.
     */
    val searchQuery: StateFlow<String?>
    val allConversations: StateFlow<ArrayList<Conversation>?>
    val conversation: StateFlow<Conversation?>

    val editConversation: StateFlow<Conversation?>
    fun setEditConversation(conversation: Conversation?)
    fun selectConversation(conversation: Conversation?)
    fun updateConversationLastMessage(conversationId: String, lastMessage: String)

    /** Clears every held value, for a new session. */
    fun reset()
}
