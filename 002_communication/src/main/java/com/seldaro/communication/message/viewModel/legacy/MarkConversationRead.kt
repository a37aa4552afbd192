/*
 * Sends a read marker for a conversation to the server. A rejection reported through the callback
 * and any thrown exception are only logged, and nothing is returned to the caller.
 */
package com.seldaro.communication.message.viewModel.legacy

import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.message.network.MarkReadRequest
import com.seldaro.core.log.SeldaroLogger

internal suspend fun markConversationRead(
    conversationId: String,
    upToMessageId: Long?
) {
    try {

        // upToMessageId is passed through unchanged, including when it is null.
        val request = MarkReadRequest(
            conversationId = conversationId,
            upToMessageId  = upToMessageId
        )

        MessageNetwork.shared().markRead(request) { ok ->
            if (!ok) {
                SeldaroLogger.w("MessageViewModel", "markConversationRead: server rejected for $conversationId")
            }
        }

    } catch (e: Exception) {
        // Cancellation is rethrown rather than logged, so it still reaches the caller.
        if (e is kotlinx.coroutines.CancellationException) throw e
        SeldaroLogger.e("MessageViewModel", "markConversationRead failed", e)
    }
}
