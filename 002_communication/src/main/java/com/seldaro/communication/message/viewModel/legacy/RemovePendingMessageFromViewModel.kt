/*
 * Removes pendingId from viewModel's pendingMessages while holding pendingMutex, so the removal
 * never interleaves with other locked edits.
 */
package com.seldaro.communication.message.viewModel.legacy

import kotlinx.coroutines.sync.withLock

internal suspend fun removePendingMessage(viewModel: MessageViewModel, pendingId: String) {
    viewModel.pendingMutex.withLock {
        viewModel.pendingMessages.remove(pendingId)
    }
}
