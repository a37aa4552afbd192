package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.CreateConversationResponse
import com.seldaro.core.feature.chat.conversation.network.DirectConversationRequest
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

/**
 * gatheringId is used only in the log line; the request is built by the caller.
 */
internal class DirectConversationOpener(
    private val request: DirectConversationRequest,
    private val viewModel: ConversationViewModel,
    private val callBack: (Conversation?) -> Unit,
    private val otherUserId: String,
    private val gatheringId: String
) {
    suspend fun run() {
        try {
            ConversationNetwork.shared().getOrCreateDirect(request, onSuccess = { onResponse(it) })
        } catch (e: Exception) {
            // Cancellation is rethrown, so neither stopLoading nor the callback runs for a
            // cancelled open.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ConversationViewModel", "Failed to open direct conversation", e)
            viewModel.stopLoading()
            callBack(null)
        }
    }

    private fun onResponse(response: CreateConversationResponse?) {
        // Loading stops on every response, before the payload is checked.
        viewModel.stopLoading()
        val convo = response?.payload
        if (convo != null) {
            viewModel.surface(convo)
        } else {
            SeldaroLogger.e("ConversationViewModel", "openDirectConversation: null payload for peer=$otherUserId gathering=$gatheringId")
            viewModel._error.value = "Failed to open conversation"
        }
        callBack(convo)
    }
}
