package com.seldaro.communication.message.viewModel

import com.seldaro.communication.realtime.CommunicationSocket

// Forwards every (event, payload) frame from the socket to the view model; never returns.
internal class RealtimeEventObserver(
    private val socket: CommunicationSocket,
    private val viewModel: MessageViewModel,
) {
    suspend fun observe() {
        // Frames are handled one at a time in order; a slow handler delays later ones.
        socket.events.collect { (event, payload) ->
            viewModel.onRealtimeFrame(event, payload)
        }
    }
}
