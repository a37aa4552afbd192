package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.CreateConversationResponse
import com.seldaro.core.feature.chat.conversation.network.DirectConversationRequest
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

internal class DirectConversationResolver(
    private val otherUserId: String,
    private val viewModel: ConversationViewModel,
    private val callBack: (Conversation?) -> Unit
) {
    suspend fun run() {
        try {
            ConversationNetwork.shared().getOrCreateDirect(
                request = DirectConversationRequest(
                    otherUserId = otherUserId,
                ),
                onSuccess = { onResponse(it) }
            )
        } catch (e: Exception) {
            // Cancellation propagates untouched, so neither stopLoading nor the callback runs in
            // that case.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ConversationViewModel", "Failed to get or create a direct conversation", e)
            // Loading is cleared before the callback runs, on both the failure path and the
            // response path.
            viewModel.stopLoading()
            callBack(null)
        }
    }

    private fun onResponse(response: CreateConversationResponse?) {
        viewModel.stopLoading()
        val convo = response?.payload
        if (convo != null) {
            viewModel.surface(convo)
        } else {
            SeldaroLogger.e("ConversationViewModel", "getOrCreateDirect: no conversation for peer=$otherUserId")
            // Unlike the create paths, which only log, a null payload here also sets a user-facing
            // error.
            viewModel._error.value = "Failed to open conversation"
        }
        callBack(convo)
    }
}
