/*
 * Fetches an older page of messages for one conversation and updates the view model's paging state
 * from the response. The conversation's loadingOlder entry is cleared on every response. An empty
 * page adds the conversation to exhaustedOlder. A non-empty page goes to appendOlderMessages in a
 * coroutine on the view model's scope.
 */
package com.seldaro.communication.message.viewModel.legacy

import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal suspend fun MessageViewModel.fetchOlder(request: FetchMessageRequest, conversationId: String) = loadOlder(this, request, conversationId)

internal suspend fun loadOlder(
    viewModel: MessageViewModel,
    request: FetchMessageRequest,
    conversationId: String
) {
    try {

        MessageNetwork.shared()
            .retrieve(request) { response ->

                viewModel.loadingOlder.remove(conversationId)

                // A null response or a null payload counts as an empty page, so it also marks the
                // conversation as exhausted.
                val older = response?.payload ?: emptyList()

                if (older.isEmpty()) {

                    // No older messages returned — stop paginating this conversation
                    viewModel.exhaustedOlder.add(conversationId)

                } else {

                    // Persist the older messages on the view model's scope
                    viewModel.scope.launch {
                        appendOlderMessages(older, viewModel, conversationId)
                    }
                }
            }

    } catch (e: Exception) {

        // Cancellation is rethrown so it propagates; any other exception clears the loading entry
        // and is logged.
        if (e is kotlinx.coroutines.CancellationException) throw e

        viewModel.loadingOlder.remove(conversationId)
        SeldaroLogger.e("MessageViewModel", "loadOlder failed for $conversationId", e)
    }
}
