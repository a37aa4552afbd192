/*
 * Holds in-memory chat state in four StateFlows: search query, message list, selected message and
 * message being edited. Each flow is exposed read-only, and writes go through the interface
 * setters or internal emit functions. Removals never edit the held ArrayList; they build a
 * filtered copy and publish that as the new value.
 */
package com.seldaro.communication.message.repository

import com.seldaro.core.feature.chat.message.model.Message
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MessageRepository : IMessageRepository {
    private val _searchQueryState = MutableStateFlow("")
    override val searchQuery: StateFlow<String> = _searchQueryState

    /**
     * Emitting to a MutableStateFlow never suspends, so this has the same effect as assigning
     * value.
     */
    internal suspend fun emitSearchQuery(value: String) {
        _searchQueryState.emit(value)
    }

    private val _allMessagesState = MutableStateFlow(arrayListOf<Message>())
    override val allMessages: StateFlow<ArrayList<Message>> = _allMessagesState

    internal suspend fun emitAllMessages(value: ArrayList<Message>) {
        _allMessagesState.emit(value)
    }

    /**
     * Non-suspending counterpart of emitAllMessages for callers outside a coroutine.
     */
    internal fun emitAllMessagesNow(value: ArrayList<Message>) {
        _allMessagesState.value = value
    }

    private val _messageState = MutableStateFlow<Message?>(null)
    override val message: StateFlow<Message?> = _messageState

    private val _editMessageState = MutableStateFlow<Message?>(null)
    override val editMessage: StateFlow<Message?> = _editMessageState

    override fun setEditMessage(message: Message?) {
        _editMessageState.value = message
    }

    override fun selectMessage(message: Message?) {
        _messageState.value = message
    }

    override fun removeMessage(id: String) {
        // `update` receives the CURRENT list at commit time, so a remove
        // racing a concurrent write can't act on a stale snapshot.
        _allMessagesState.update { current -> ArrayList(current.filterNot { it.id == id }) }
    }

    /**
     * Removes every message whose id is in [ids]. No-op for an empty set.
     */
    internal fun removeMessages(ids: Set<String>) {
        // Returning early skips building an unchanged copy of the list.
        if (ids.isEmpty()) return
        // For a current list [a, b, c] and ids {b}, the new value is [a, c].
        _allMessagesState.update { current ->
            ArrayList(current.filterNot { it.id in ids })
        }
    }

    /**
     * Each flow is reset separately, not atomically, so a collector may briefly see some flows
     * reset and others not.
     */
    override fun reset() {
        _allMessagesState.value = arrayListOf()
        _messageState.value = null
        _editMessageState.value = null
        _searchQueryState.value = ""
    }
}
