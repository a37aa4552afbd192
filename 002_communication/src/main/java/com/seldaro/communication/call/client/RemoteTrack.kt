/*
 * Holds a remote media track's id, kind and owning participant as fixed values.
 */
package com.seldaro.communication.call.client

/** A remote media track. */
public class RemoteTrack(
    public val id: String,
    public val kind: TrackKind,
    public val participantId: String,
) {
    /**
     * Always returns true; no state is consulted.
     */
    public val isActive: Boolean
        get() = true
}
