/*
 * Contract for a message store that exposes the search query, the message list, the selected
 * message and the message being edited as observable state.
 */
package com.seldaro.communication.message.repository.legacy

import com.seldaro.core.feature.chat.message.model.Message
import kotlinx.coroutines.flow.StateFlow

interface IMessageRepository {
    val searchQuery: StateFlow<String>

    val allMessages: StateFlow<ArrayList<Message>>

    val message: StateFlow<Message?>

    val editMessage: StateFlow<Message?>

    fun setEditMessage(message: Message?)

    fun selectMessage(message: Message?)

    fun removeMessage(id: String)
}
