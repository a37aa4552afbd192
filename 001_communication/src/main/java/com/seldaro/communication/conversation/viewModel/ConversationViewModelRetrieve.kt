package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException


internal suspend fun ConversationViewModel.runRetrieve(request: FetchConversationRequest) {
    try {
        ConversationNetwork.shared()
            .retrieve(request) { response ->
                stopLoading()
                onInboxAnswered(response, "retrieve")
            }
    } catch (exception: Exception) {

        // Rethrown so coroutine cancellation is not shown as a load error.
        if (exception is CancellationException)
            throw exception

        SeldaroLogger.e("ConversationViewModel", "Failed to retrieve conversations", exception)

        // This path only covers a thrown call. Answered responses, null included, go to
        // onInboxAnswered.
        _error.value = "Failed to load conversations"
        stopLoading()
    }

}
