/*
 * Fetches messages for a conversation, stores them and reloads the conversation from storage. The
 * response callback first stops the loading state, and a missing or empty payload ends the
 * callback early. Otherwise the payload is inserted through MessageDatabaseTable in a coroutine on
 * the view model's scope. When the insert finishes, the conversation is reloaded and onSettled
 * runs.
 */
package com.seldaro.communication.message.viewModel.legacy

import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.chat.message.MessageDatabaseTable
import kotlinx.coroutines.launch

/**
 * The callback and conversationId swap places here: onFinished becomes the last argument,
 * onSettled.
 */
internal suspend fun MessageViewModel.fetchMessages(request: FetchMessageRequest, onFinished: (() -> Unit)?, conversationId: String) = retrieveMessages(this, request, conversationId, onFinished)

internal suspend fun retrieveMessages(
    viewModel: MessageViewModel,
    request: FetchMessageRequest,
    conversationId: String,
    onSettled: (() -> Unit)?
) {
    try {

        MessageNetwork.shared().retrieve(request) { response ->

            viewModel.stopLoading()

            // Once past this check, response is non-null and its payload holds at least one
            // message.
            if (response?.payload.isNullOrEmpty() || response == null) {

                SeldaroLogger.e(
                    "MessageViewModel",
                    "retrieve: null response or empty payload for conversationId=$conversationId"
                )
                onSettled?.invoke()
                return@retrieve
            }

            // Insert on the view model's scope
            viewModel.scope.launch {

                val table = MessageDatabaseTable()
                table.insert(response.payload) {

                    // Reload from storage once the insert has finished
                    viewModel.loadFromStorage(conversationId)
                    onSettled?.invoke()
                }
            }

            // launch returns without waiting, so this call is not ordered after the insert or the
            // reload.
            viewModel.markConversationRead(conversationId)
        }

    } catch (e: Exception) {

        if (e is kotlinx.coroutines.CancellationException) throw e

        SeldaroLogger.e("MessageViewModel", "Failed to retrieve messages", e)
        // On a thrown failure, loading is still stopped and onSettled still runs.
        viewModel.stopLoading()
        onSettled?.invoke()
    }
}
