package com.seldaro.communication.call.client

/** Kind of media track. */
public enum class TrackKind {
    /**
     * Carried by CallEvent.RemoteTrackPublished; SCREEN is separate from VIDEO, so exhaustive
     * `when` branches must handle both.
     */
    AUDIO,
    VIDEO,
    SCREEN,
}
