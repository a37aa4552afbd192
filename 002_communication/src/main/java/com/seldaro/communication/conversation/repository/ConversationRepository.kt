package com.seldaro.communication.conversation.repository

import com.seldaro.core.extension.preserveBase
import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.message.network.MarkReadRequest
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

class ConversationRepository : IConversationRepository {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later emits still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _searchQueryState: MutableStateFlow<String> = MutableStateFlow("")
    override val searchQuery: StateFlow<String> = _searchQueryState
    internal suspend fun emitSearchQuery(value: String) {
        _searchQueryState.emit(value)
    }


    private val _allConversationsState: MutableStateFlow<ArrayList<Conversation>> = MutableStateFlow(arrayListOf())
    override val allConversations: StateFlow<ArrayList<Conversation>> = _allConversationsState
    internal suspend fun emitAllConversations(value: ArrayList<Conversation>) {
        _allConversationsState.emit(value)
    }

    /** Non-suspending twin of emitAllConversations, for callers outside a coroutine. */
    internal fun emitAllConversationsNow(value: ArrayList<Conversation>) {
        _allConversationsState.value = value
    }

    private val _unreadCountsState: MutableStateFlow<Map<String, Int>> = MutableStateFlow(emptyMap())
    /** Unread messages per conversation id, as the server last counted them for the caller. */
    val unreadCounts: StateFlow<Map<String, Int>> = _unreadCountsState

    /** The conversation open on screen; its unread count stays 0 while it is open. */
    @Volatile
    private var activeConversationId = ""

    fun setActiveConversation(conversationId: String) {
        activeConversationId = conversationId
        setUnread(conversationId, 0)
    }

    /** Clears the active conversation, only if [conversationId] is still the active one. */
    fun clearActiveConversation(conversationId: String) {
        if (activeConversationId == conversationId) activeConversationId = ""
    }

    fun setUnread(conversationId: String, count: Int) {
        if (conversationId.isBlank()) return
        _unreadCountsState.value = _unreadCountsState.value + (conversationId to count)
    }

    /** Takes the server's [counts] for the conversations [ids] of an inbox page; a missing count is 0. */
    fun mergeUnreadCounts(ids: List<String>, counts: Map<String, Int>) {
        _unreadCountsState.value = _unreadCountsState.value +
            ids.associateWith { if (it == activeConversationId) 0 else counts[it] ?: 0 }
    }

    /**
     * Asks the server to write the read marker for [conversationId] up to [upToMessageId], and
     * clears the local unread badge only when the server accepted it.
     */
    suspend fun markRead(conversationId: String, upToMessageId: Long?) {
        try {
            // The badge drops to 0 only when the callback reports ok; a rejection or a thrown call
            // leaves the local unread count as it was.
            MessageNetwork.shared().markRead(
                MarkReadRequest(conversationId, upToMessageId),
                { ok ->
                    if (ok) setUnread(conversationId, 0)
                    else SeldaroLogger.w("MessageViewModel", "markConversationRead: server rejected for $conversationId")
                }
            )
        } catch (e: Exception) {
            // Cancellation propagates rather than being logged.
            if (e is CancellationException) throw e
            SeldaroLogger.e("MessageViewModel", "markConversationRead failed", e)
        }
    }


    private val _conversationState: MutableStateFlow<Conversation?> = MutableStateFlow(null)
    override val conversation: StateFlow<Conversation?> = _conversationState

    private val _editConversationState: MutableStateFlow<Conversation?> = MutableStateFlow(null)
    override val editConversation: StateFlow<Conversation?> = _editConversationState
    override fun setEditConversation(conversation: Conversation?) {
        // Set in place, so the new value is visible when this call returns and two quick calls
        // keep their order.
        _editConversationState.value = conversation
    }

    override fun selectConversation(conversation: Conversation?) {
        _conversationState.value = conversation
    }

    override fun updateConversationLastMessage(conversationId: String, lastMessage: String) {
        scope.launch {
            // update() re-runs the block on the newest list when another write lands first, so two
            // updates close together both stay.
            _allConversationsState.update { currentList ->
                val index = currentList.indexOfFirst { it.id == conversationId }

                // An unknown id is ignored. The conversation is not inserted.
                if (index == -1) return@update currentList

                val existing = currentList[index]

                // 🔥 Force only lastMessage to update, preserve rest
                val updated = existing.copy(
                    lastMessage = lastMessage
                ).preserveBase(existing)

                // Copying keeps the list already held by collectors unmodified, and gives the flow a
                // new instance to emit.
                val updatedList = ArrayList(currentList)
                updatedList[index] = updated

                // The list is re-sorted by updatedAt, newest first. For example, items at 5, 9 and 7
                // become 9, 7, 5.
                val sorted = ArrayList(
                    updatedList.sortedByDescending { it.updatedAt }
                )

                sorted
            }
        }
    }

    override fun reset() {
        _searchQueryState.value = ""
        _allConversationsState.value = arrayListOf()
        _conversationState.value = null
        _editConversationState.value = null
        _unreadCountsState.value = emptyMap()
        activeConversationId = ""
    }
}
