package com.seldaro.communication.message.viewModel

import com.seldaro.core.feature.chat.message.model.Message

internal class NewestPageApplier(
    private val viewModel: MessageViewModel,
    private val conversationId: String,
    private val page: List<Message>,
    private val limit: Int,
    private val authoritative: Boolean,
    private val issuedAt: Long,
    private val onDone: () -> Unit,
) {
    suspend fun execute() {
        try {
            viewModel.applyNewestPage(conversationId, page, limit, authoritative, issuedAt)
        } finally {
            // onDone runs even if applyNewestPage throws or is cancelled, so it is always called.
            onDone()
        }
    }
}
