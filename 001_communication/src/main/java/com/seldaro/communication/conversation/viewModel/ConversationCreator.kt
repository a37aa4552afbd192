package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.CreateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.CreateConversationResponse
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

internal class ConversationCreator(
    private val request: CreateConversationRequest,
    private val callBack: (Conversation?) -> Unit,
    private val viewModel: ConversationViewModel
) {
    suspend fun run() {
        try {
            ConversationNetwork.shared()
                .createConversation(request, onSuccess = { onCreated(it) })
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops, rather than being logged as a
            // failed create.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ConversationViewModel", "Failed to create conversation", e)
            callBack(null)
        }
    }

    private fun onCreated(response: CreateConversationResponse?) {
        SeldaroLogger.d("ConversationViewModel", "createConversation: response received")
        val convo = response?.payload
        // Only a real conversation is surfaced, but the callback still runs with null, so the
        // caller gets an answer either way.
        if (convo != null) {
            viewModel.surface(convo)
        }
        callBack(convo)
    }
}
