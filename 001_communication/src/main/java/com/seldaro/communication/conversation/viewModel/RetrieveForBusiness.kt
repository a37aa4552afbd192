package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.network.FetchBusinessConversationRequest
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException

/**
 * Fetches the conversation inbox for a business.
 *
 * A successful answer goes through [onInboxAnswered], which receives [onSettled]; on a failure
 * [onSettled] is invoked here after the error is published.
 */
suspend fun ConversationViewModel.retrieveForBusiness(
    request: FetchBusinessConversationRequest,
    onSettled: (() -> Unit)? = null
) {
    try {
        val network = ConversationNetwork.shared()
        network.retrieve(request) { response ->
            stopLoading()
            onInboxAnswered(response, "retrieveForBusiness", onSettled)
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the calling coroutine still stops, rather than being
        // reported as a load failure.
        if (e is CancellationException) throw e
        SeldaroLogger.e("ConversationViewModel", "Failed to retrieve conversations for business", e)
        _error.value = "Failed to load conversations"
        // The loading state is cleared on failure too, since the response callback never runs.
        stopLoading()
        // The caller's completion hook runs even when loading fails.
        onSettled?.invoke()
    }
}
