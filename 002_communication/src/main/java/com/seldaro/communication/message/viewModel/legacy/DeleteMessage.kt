package com.seldaro.communication.message.viewModel.legacy

import com.seldaro.communication.message.network.DeleteMessageRequest
import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

/**
 * Deletes a message on the server and removes it from the repository,
 * clearing it as the selected or edited message.
 *
 * @param id Message identifier to delete.
 */

internal suspend fun MessageViewModel.deleteMessage(id: String) {
    try {
        MessageNetwork.shared().delete(DeleteMessageRequest(id)) { response ->
            if (response != null) {
                repository.removeMessage(id)
                // Clear the selected and edited message only when they point at the deleted id.
                if (repository.message.value?.id == id) repository.selectMessage(null)
                if (repository.editMessage.value?.id == id) repository.setEditMessage(null)
            } else {
                SeldaroLogger.e("MessageViewModel", "delete: null response for id=$id")
            }
        }
    } catch (e: Exception) {
        // Rethrow cancellation so it is not logged as a delete failure.
        if (e is CancellationException) throw e
        SeldaroLogger.e("MessageViewModel", "Failed to delete message", e)
    }
}
