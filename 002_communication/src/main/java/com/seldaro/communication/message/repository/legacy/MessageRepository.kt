/*
 * Keeps message state in private MutableStateFlows, each exposed read-only through the interface.
 * Setters assign values in place, internal helpers let module code replace the query and the list,
 * and removal publishes a filtered copy of the list.
 */
package com.seldaro.communication.message.repository.legacy

import com.seldaro.core.feature.chat.message.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MessageRepository : IMessageRepository {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _searchQueryState = MutableStateFlow("")
    override val searchQuery: StateFlow<String> = _searchQueryState
    internal suspend fun emitSearchQuery(value: String) { _searchQueryState.emit(value) }

    private val _allMessagesState = MutableStateFlow<ArrayList<Message>>(arrayListOf())
    override val allMessages: StateFlow<ArrayList<Message>> = _allMessagesState
    internal suspend fun emitAllMessages(value: ArrayList<Message>) { _allMessagesState.emit(value) }
    /**
     * Non-suspending counterpart of emitAllMessages, for callers outside a coroutine.
     */
    internal fun emitAllMessagesNow(value: ArrayList<Message>) { _allMessagesState.value = value }

    private val _messageState = MutableStateFlow<Message?>(null)
    override val message: StateFlow<Message?> = _messageState

    private val _editMessageState = MutableStateFlow<Message?>(null)
    override val editMessage: StateFlow<Message?> = _editMessageState

    override fun setEditMessage(message: Message?) {
        // Set in place, so the new value is visible when this returns and two quick calls keep
        // their order.
        _editMessageState.value = message
    }

    override fun selectMessage(message: Message?) {
        _messageState.value = message
    }

    override fun removeMessage(id: String) {
        // Builds a new list instead of changing the old one, because StateFlow drops a value equal
        // to the current one, so edits made in place would not reach collectors. Removing "a" from
        // [a, b, a] gives [b]; an unknown id gives an equal list and no emission.
        _allMessagesState.update { list -> ArrayList(list.filterNot { it.id == id }) }
    }
}
