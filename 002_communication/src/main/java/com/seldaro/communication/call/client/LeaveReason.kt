package com.seldaro.communication.call.client

/** Reason the local participant left the call. */
public enum class LeaveReason {
    /**
     * Carried by CallEvent.Left to tell why the local participant left.
     */
    USER,
    NETWORK,
    KICKED,
    ERROR,
}
