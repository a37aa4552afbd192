package com.seldaro.communication.message.viewModel

import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Fetches the page immediately older than [request]'s anchor and folds it into the
 * local cache.
 *
 * Releases [conversationId] from `loadingOlder` regardless of the outcome. An empty
 * answer adds the thread to `exhaustedOlder`. A non-empty answer is filtered to
 * [conversationId], merged into the ledger and the visible stream, and persisted.
 */
private suspend fun MessageViewModel.retrieveOlder(request: FetchMessageRequest, conversationId: String) {
    try {
        MessageNetwork.shared().retrieve(request, { response ->
            synchronized(stateLock) { loadingOlder.remove(conversationId) }
            if (response == null) {
                SeldaroLogger.w("MessageViewModel", "loadOlder: no answer for $conversationId")
            } else if (response.payload.isEmpty()) {
                // Nothing older exists: stop asking for the same dead page.
                synchronized(stateLock) { exhaustedOlder.add(conversationId) }
            } else {
                // Rows with a blank conversationId are kept, as for the newest page.
                val older = response.payload.filter { it.conversationId.isBlank() || it.conversationId == conversationId }
                scope.launch {
                    // Ledger update and stream emission share threadMutex so they apply as one
                    // step; the store write runs after the lock is released.
                    threadMutex.withLock {
                        noteConfirmed(older)
                        emitMergedForConversation(conversationId, older)
                    }
                    localStore.upsert(older)
                }
            }
        })
    } catch (e: Exception) {
        // Cancellation propagates instead of being logged as a failed load.
        if (e is CancellationException) throw e
        synchronized(stateLock) { loadingOlder.remove(conversationId) }
        SeldaroLogger.e("MessageViewModel", "loadOlder failed for $conversationId", e)
    }
}
