package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.realtime.ChatFrames

import kotlinx.coroutines.flow.FlowCollector

internal class FrameEventCollector(
    private val viewModel: ConversationViewModel
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        // Frames of any other type are dropped; only NEW_MESSAGE payloads are parsed and
        // forwarded.
        if (value.first == "NEW_MESSAGE")
            viewModel.onNewMessageFrame(ChatFrames.newMessage(ChatFrames.parse(value.second)))
    }
}
