package com.seldaro.communication.message.viewModel

import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.message.network.MarkReadRequest
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException

/**
 * Asks the server to write the read marker for [conversationId] up to
 * [upToMessageId], and clears the local unread badge only when the server accepted
 * it.
 */
private suspend fun MessageViewModel.markReadOnServer(conversationId: String, upToMessageId: Long?) {
    try {
        // The badge drops to 0 only when the callback reports ok; a rejection or a thrown call
        // leaves the local unread count as it was.
        MessageNetwork.shared().markRead(
            MarkReadRequest(conversationId, upToMessageId),
            { ok ->
                if (ok) conversationRepository()?.setUnread(conversationId, 0)
                else SeldaroLogger.w("MessageViewModel", "markConversationRead: server rejected for $conversationId")
            }
        )
    } catch (e: Exception) {
        // Cancellation propagates rather than being logged.
        if (e is CancellationException) throw e
        SeldaroLogger.e("MessageViewModel", "markConversationRead failed", e)
    }
}
