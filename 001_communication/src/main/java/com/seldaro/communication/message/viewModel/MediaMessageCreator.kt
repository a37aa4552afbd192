package com.seldaro.communication.message.viewModel

import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal class MediaMessageCreator(
    private val createRequest: CreateMessageRequest,
    private val viewModel: MessageViewModel,
    private val callBack: (Message?) -> Unit,
    private val conversationId: String,
) {
    suspend fun execute() {
        try {
            MessageNetwork.shared().createMessage(createRequest, createRequest.clientMessageId) { response ->
                viewModel.stopLoading()
                val payload = response?.payload
                if (payload != null) {
                    // confirmSent runs in its own coroutine, so callBack below fires without
                    // waiting for it.
                    viewModel.scope.launch { viewModel.confirmSent(conversationId, payload) }
                } else {
                    SeldaroLogger.e("MessageViewModel", "createMediaMessage: null response ($conversationId)")
                }
                // callBack gets null on a null response, the same as when an exception is thrown.
                callBack(payload)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown, skipping stopLoading and callBack.
            if (e is CancellationException) throw e
            viewModel.stopLoading()
            SeldaroLogger.e("MessageViewModel", "Failed to create media message", e)
            callBack(null)
        }
    }
}
