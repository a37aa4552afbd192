package com.seldaro.communication.call.client

/** A local media track. */
public class LocalTrack(
    public val id: String,
    public val kind: TrackKind,
    private val onStop: suspend (LocalTrack) -> Unit = {},
) {
    /**
     * Every new track starts unmuted; the flag can be changed afterwards in place.
     */
    public var isMuted: Boolean = false

    /** Ends the track: the engine unpublishes it from the call. */
    public suspend fun stop() {
        onStop(this)
    }
}
