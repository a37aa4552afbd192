package com.seldaro.communication.call.client

/** Events emitted by the call engine. */
public sealed class CallEvent {
    /** Local participant joined the call. */
    public data class Joined(val sessionId: String) : CallEvent()

    /** Local participant left the call. */
    public data class Left(val sessionId: String, val reason: LeaveReason) : CallEvent()

    /** A remote participant joined. */
    public data class ParticipantJoined(val participantId: String) : CallEvent()

    /** A remote participant left. */
    public data class ParticipantLeft(val participantId: String) : CallEvent()

    /** A remote track was published. */
    public data class RemoteTrackPublished(
        val trackId: String,
        val participantId: String,
        val kind: TrackKind,
    ) : CallEvent()

    /** A remote track was unpublished. */
    public data class RemoteTrackUnpublished(
        val trackId: String,
        val participantId: String,
    ) : CallEvent()

    /** Connection state changed. */
    public data class ConnectionStateChanged(val state: CallConnectionState) : CallEvent()

    /** An error occurred. */
    public data class Error(val code: String, val message: String) : CallEvent()
}
