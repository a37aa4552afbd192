package com.seldaro.communication.call.client

/**
 * Connection-state values of a call.
 */
enum class CallConnectionState {
    /**
     * Ordinals follow this declaration order, so reordering entries changes ordinal and compareTo
     * results.
     */
    NEW,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED,
    FAILED,
    CLOSED,
}
