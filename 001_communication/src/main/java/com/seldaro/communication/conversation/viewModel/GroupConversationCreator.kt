package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.CreateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.CreateConversationResponse
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

internal class GroupConversationCreator(
    private val request: CreateConversationRequest,
    private val callBack: (Conversation?) -> Unit,
    private val viewModel: ConversationViewModel
) {
    suspend fun run() {
        try {
            ConversationNetwork.shared().createConversation(request, onSuccess = { onCreated(it) })
        } catch (e: Exception) {
            // Rethrowing cancellation keeps a cancelled coroutine from being logged and reported
            // as a failed group create.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ConversationViewModel", "Failed to create group conversation", e)
            callBack(null)
        }
    }

    private fun onCreated(response: CreateConversationResponse?) {
        val convo = response?.payload
        // A missing response and a missing payload are handled the same way: logged, not surfaced,
        // and passed on as null.
        if (convo == null) {
            SeldaroLogger.e("ConversationViewModel", "createGroupConversation: null response or payload")
        } else {
            viewModel.surface(convo)
        }
        callBack(convo)
    }
}
