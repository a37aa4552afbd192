/*
 * Loads a conversation's stored messages on the view model's scope and emits them, logging any
 * failure except cancellation.
 */
package com.seldaro.communication.message.viewModel.legacy

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.chat.message.MessageDatabaseTable

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Loads persisted messages for a conversation and emits them.
 */

internal fun MessageViewModel.loadFromStorage(conversationId: String) {
    scope.launch {
        try {
            // The callback is not suspending, so a new coroutine runs the emit step, and its
            // errors escape this catch.
            MessageDatabaseTable().retrieve(conversationId) { data ->
                scope.launch { emitLoadedMessages(conversationId, data) }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("MessageViewModel", "Failed to load messages from storage", e)
        }
    }
}
