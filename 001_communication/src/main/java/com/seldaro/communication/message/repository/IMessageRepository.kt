package com.seldaro.communication.message.repository

import com.seldaro.core.feature.chat.message.model.Message
import kotlinx.coroutines.flow.StateFlow

interface IMessageRepository {
    val searchQuery: StateFlow<String>
    val allMessages: StateFlow<ArrayList<Message>>
    val message: StateFlow<Message?>
    val editMessage: StateFlow<Message?>
    /**
     * Null clears the slot; selectMessage takes null the same way.
     */
    fun setEditMessage(message: Message?)
    fun selectMessage(message: Message?)

    /** Removes a single message from the in-memory list. */
    fun removeMessage(id: String)

    /**
     * Clears every in-memory slice this repository owns. Does nothing by
     * default.
     */
    fun reset() {}
}
