package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.GatheringConversationRequest
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException


/**
 * Opens or creates the gathering's conversation. The callback gets the conversation, or null if
 * the payload is missing or the call throws.
 */
internal suspend fun ConversationViewModel.runOpenGatheringConversation(request: GatheringConversationRequest, callBack: (Conversation?) -> Unit, gatheringId: String) {
    try {
        ConversationNetwork.shared()
            .getOrCreateForGathering(request) { response ->
                stopLoading()
                val conversation = response?.payload

                if (conversation != null) {
                    surface(conversation)
                } else {
                    SeldaroLogger.e(
                        "ConversationViewModel",
                        "openGatheringConversation: null payload for gathering=$gatheringId",
                    )

                    // Only a missing payload sets the error message. A thrown exception is logged
                    // without one.
                    _error.value = "Failed to open group chat"
                }

                callBack(conversation)
            }
    } catch (exception: Exception) {

        // Rethrown so coroutine cancellation is not reported as a failure.
        if (exception is CancellationException)
            throw exception

        SeldaroLogger.e("ConversationViewModel", "Failed to open gathering conversation", exception)
        stopLoading()
        callBack(null)
    }

}
