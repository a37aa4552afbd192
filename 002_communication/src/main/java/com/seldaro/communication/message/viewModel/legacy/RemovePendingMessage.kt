package com.seldaro.communication.message.viewModel.legacy

import kotlinx.coroutines.sync.withLock

/**
 * Drop a pending message by its id.
 */

internal suspend fun MessageViewModel.removePendingMessage(pendingId: String) {
    // Take pendingMutex so this removal cannot interleave with other code that reads or changes
    // pendingMessages under the same lock.
    pendingMutex.withLock {
        pendingMessages.remove(pendingId)
    }
}
