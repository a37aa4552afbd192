package com.seldaro.communication.call.client

/** A local media track. */
public class LocalTrack(public val id: String, public val kind: TrackKind) {
    /**
     * Every new track starts unmuted; the flag can be changed afterwards in place.
     */
    public var isMuted: Boolean = false
}
