/*
 * Creates a message on the server with an idempotency key taken from the request, stores the
 * returned message and reloads the conversation from storage, then passes the message or null to
 * callBack. Loading stops on the response path and on the failure path.
 */
package com.seldaro.communication.message.viewModel.legacy

import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.chat.message.MessageDatabaseTable

import java.util.concurrent.CancellationException

internal suspend fun MessageViewModel.sendMediaMessage(
    createRequest: CreateMessageRequest,
    conversationId: String,
    callBack: (Message?) -> Unit
) {
    try {
        MessageNetwork.shared().createMessage(
            createRequest,
            idempotencyKeyFor(createRequest)
        ) { response ->
            stopLoading()
            val newRow = response?.payload
            if (newRow != null) {
                MessageDatabaseTable().insert(newRow) {
                    // The reload runs only after the insert completes, so it includes the new row.
                    loadFromStorage(conversationId)
                }
            } else {
                SeldaroLogger.e("MessageViewModel", "createMediaMessage: null response ($conversationId)")
            }
            callBack(newRow)
        }
    } catch (e: Exception) {
        // Cancellation is rethrown before stopLoading, so a cancelled send neither clears loading
        // nor calls callBack.
        if (e is CancellationException) throw e
        stopLoading()
        SeldaroLogger.e("MessageViewModel", "Failed to create media message", e)
        callBack(null)
    }
}
