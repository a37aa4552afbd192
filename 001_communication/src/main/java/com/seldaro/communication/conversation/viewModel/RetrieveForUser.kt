package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException

/**
 * Fetches the conversation inbox for a user.
 *
 * A successful answer goes through [onInboxAnswered], the same as the business refresh.
 */
suspend fun ConversationViewModel.retrieveForUser(request: FetchConversationRequest) {
    try {
        val network = ConversationNetwork.shared()
        network.retrieve(request) { response ->
            stopLoading()
            onInboxAnswered(response, "retrieveForUser")
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the calling coroutine still stops, rather than being shown
        // as an error.
        if (e is CancellationException) throw e
        SeldaroLogger.e("ConversationViewModel", "Failed to retrieve conversations for user", e)
        _error.value = "Failed to load conversations"
        // The loading state is cleared here because the response callback never runs on failure.
        stopLoading()
    }
}
