/*
 * String constants naming realtime event types: message lifecycle, typing, calls, WebRTC
 * negotiation, call participants and tracks, presence and contact sync. Each value is spelled
 * exactly like its constant, and being const they are inlined where used, so callers can match
 * them in when branches.
 */
package com.seldaro.communication.realtime.model

object SocketEvent {
    const val NEW_MESSAGE = "NEW_MESSAGE"
    const val MESSAGE_READ = "MESSAGE_READ"
    const val MESSAGE_DELIVERED = "MESSAGE_DELIVERED"
    const val MESSAGE_DELETED = "MESSAGE_DELETED"
    const val TYPING = "TYPING"
    const val TYPING_STOPPED = "TYPING_STOPPED"
    const val CALL_INCOMING = "CALL_INCOMING"
    const val CALL_ENDED = "CALL_ENDED"
    const val CALL_DECLINED = "CALL_DECLINED"
    const val CALL_RINGING = "CALL_RINGING"
    const val CALL_ANSWERED = "CALL_ANSWERED"
    /**
     * Offer, answer and ICE candidate are the three WebRTC signalling steps carried alongside the
     * call events.
     */
    const val WEBRTC_OFFER = "WEBRTC_OFFER"
    const val WEBRTC_ANSWER = "WEBRTC_ANSWER"
    const val WEBRTC_ICE_CANDIDATE = "WEBRTC_ICE_CANDIDATE"
    const val CALL_PARTICIPANT_JOINED = "CALL_PARTICIPANT_JOINED"
    const val CALL_PARTICIPANT_LEFT = "CALL_PARTICIPANT_LEFT"
    const val CALL_TRACK_PUBLISHED = "CALL_TRACK_PUBLISHED"
    const val CALL_TRACK_UNPUBLISHED = "CALL_TRACK_UNPUBLISHED"
    /**
     * Presence has two states only; there is no separate away or idle event.
     */
    const val PRESENCE_ONLINE = "PRESENCE_ONLINE"
    const val PRESENCE_OFFLINE = "PRESENCE_OFFLINE"
    const val CONTACT_SYNCED = "CONTACT_SYNCED"
}
