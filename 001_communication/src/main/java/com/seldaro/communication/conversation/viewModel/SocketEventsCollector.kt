package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.realtime.CommunicationSocket

internal class SocketEventsCollector(
    private val socket: CommunicationSocket,
    private val viewModel: ConversationViewModel
) {
    /**
     * Suspends for as long as the socket's event flow keeps emitting.
     */
    suspend fun run() {
        socket.events.collect(FrameEventCollector(viewModel))
    }
}
