package com.seldaro.communication.message.viewModel

import com.seldaro.communication.message.network.DeleteMessageRequest
import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal class MessageDeleter(
    private val id: String,
    private val viewModel: MessageViewModel,
) {
    suspend fun execute() {
        try {
            MessageNetwork.shared().delete(DeleteMessageRequest(id)) { response ->
                if (response != null) {
                    // The message is forgotten only after a non-null response; a null response or
                    // a thrown exception leaves it in place.
                    viewModel.scope.launch { viewModel.forget(id) }
                } else {
                    SeldaroLogger.e("MessageViewModel", "delete: null response for id=$id")
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so it propagates.
            if (e is CancellationException) throw e
            SeldaroLogger.e("MessageViewModel", "Failed to delete message", e)
        }
    }
}
