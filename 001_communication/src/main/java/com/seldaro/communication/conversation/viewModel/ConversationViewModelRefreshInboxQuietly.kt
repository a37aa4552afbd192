package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.communication.conversation.viewModel.ConversationViewModel.InboxQuery
import com.seldaro.core.feature.chat.conversation.network.FetchBusinessConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.chat.conversation.ConversationDatabaseTable

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch


internal suspend fun ConversationViewModel.runRefreshInboxQuietly(query: InboxQuery) {
    try {
        // Every exit clears quietRefreshInFlight under refreshLock: answer, cancellation and
        // failure alike. Otherwise no later quiet refresh could start.
        val onAnswer: (FetchConversationResponse?) -> Unit = { response ->
            synchronized(refreshLock) { quietRefreshInFlight = false }
            if (response != null) {
                // Unread counts are merged even when the page is empty.
                repository.mergeUnreadCounts(response.payload.map { it.id }, response.unreadCounts)

                // Emit and persist only a non-empty page.
                if (response.payload.isNotEmpty()) {
                    // The callback cannot suspend, so a coroutine on scope emits the page and then
                    // persists it.
                    scope.launch {
                        emitMerged(response.payload)
                        ConversationDatabaseTable().insertAllSuspend(response.payload)
                    }
                }
            }
        }

        when (query) {
            InboxQuery.ForUser -> ConversationNetwork.shared().retrieve(
                FetchConversationRequest(
                    userId = currentUserId(),
                    paginationCursor = "",
                ),
                onAnswer,
            )
            is InboxQuery.ForBusiness -> ConversationNetwork.shared().retrieve(
                FetchBusinessConversationRequest(
                    businessId = query.businessId,
                    paginationCursor = "",
                ),
                onAnswer,
            )
        }
    } catch (cancellation: CancellationException) {
        // The flag is cleared before rethrowing, so a cancelled refresh does not block the next
        // one.
        synchronized(refreshLock) { quietRefreshInFlight = false }
        throw cancellation
    } catch (exception: Exception) {
        synchronized(refreshLock) { quietRefreshInFlight = false }
        SeldaroLogger.e("ConversationViewModel", "live inbox refresh failed", exception)
    }

}
