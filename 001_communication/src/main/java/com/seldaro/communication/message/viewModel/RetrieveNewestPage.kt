package com.seldaro.communication.message.viewModel

import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Fetches the newest page from the server and reconciles it with the local cache.
 *
 * Sends [request], drops any payload row that names a different conversation, then
 * folds the result into [mergeNewestPage]. A non-empty page marks the conversation
 * read. A missing answer or a failed call ends with [onDone].
 */
private suspend fun MessageViewModel.retrieveNewestPage(
    request: FetchMessageRequest,
    onDone: () -> Unit,
    conversationId: String,
    limit: Int,
    issuedAt: Long
) {
    // Any exception here ends with onDone; a null answer ends with onDone inside the callback;
    // otherwise onDone is handed to mergeNewestPage.
    try {
        MessageNetwork.shared().retrieve(request, { response ->
            if (response == null) {
                SeldaroLogger.e("MessageViewModel", "retrieve: no answer for conversationId=$conversationId")
                onDone()
                return@retrieve
            }
            // A conversation is a thread: never surface a message that belongs to
            // another one.
            val page = response.payload.filter { it.conversationId.isBlank() || it.conversationId == conversationId }
            // Only a SUCCESS status, in any letter case, marks the page authoritative; other
            // statuses still merge, with the flag false.
            val authoritative = response.status.equals("SUCCESS", ignoreCase = true)
            // The merge runs on scope, so marking read below does not wait for it.
            scope.launch {
                mergeNewestPage(conversationId, page, limit, authoritative, issuedAt, onDone)
            }
            // The server just served us real messages for this thread, so clear
            // the unread dot.
            if (page.isNotEmpty()) markConversationRead(conversationId)
        })
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of being logged and reporting
        // onDone.
        if (e is CancellationException) throw e
        SeldaroLogger.e("MessageViewModel", "Failed to retrieve messages", e)
        // The network call threw before returning an answer.
        onDone()
    }
}
