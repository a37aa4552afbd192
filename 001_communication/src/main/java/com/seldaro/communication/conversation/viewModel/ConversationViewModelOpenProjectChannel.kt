package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.CreateConversationRequest
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException


internal suspend fun ConversationViewModel.runOpenProjectChannel(request: CreateConversationRequest, callBack: (Conversation?) -> Unit, projectId: String) {
    try {
        ConversationNetwork.shared()
            .createConversation(request) { response ->
                stopLoading()

                // Trust the channel only when the server echoes the
                // project we asked for.
                val channel = response?.payload
                    ?.takeIf { it.projectId == projectId }

                // There are three outcomes. A matching channel is surfaced. A conversation for
                // another project only logs a warning and sets no error. A missing payload sets
                // the error.
                if (channel != null) {
                    surface(channel)
                } else if (response?.payload != null) {
                    SeldaroLogger.w(
                        "ConversationViewModel",
                        "openProjectChannel: the server returned a conversation that is not project $projectId's channel",
                    )
                } else {
                    SeldaroLogger.e(
                        "ConversationViewModel",
                        "openProjectChannel: no channel for project $projectId",
                    )

                    _error.value = "Failed to open project chat"
                }

                // A conversation for another project reaches the callback as null, so callers only
                // ever get this project's channel.
                callBack(channel)
            }
    } catch (exception: Exception) {

        // Rethrown so coroutine cancellation is not treated as a failed open.
        if (exception is CancellationException)
            throw exception

        SeldaroLogger.e("ConversationViewModel", "Failed to open a project channel", exception)
        stopLoading()
        callBack(null)
    }

}
