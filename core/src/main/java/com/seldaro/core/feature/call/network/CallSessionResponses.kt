/*
 * Envelopes of the call-session service, each pairing status and message with a nullable
 * CallSession or TrackNegotiationPayload.
 */
package com.seldaro.core.feature.call.network

import com.seldaro.core.feature.call.model.CallSession
import kotlinx.serialization.Serializable

/**
 * An absent payload decodes to null.
 */
@Serializable
data class CallSessionResponse(
    val status: String = "",
    val message: String = "",
    val payload: CallSession? = null,
)

/** Server side of a track publish/subscribe negotiation. */
@Serializable
data class TrackNegotiationPayload(
    val trackId: String = "",
    val sdp: String = "",
    val type: String = "",
)

/**
 * Check payload for null before reading trackId or sdp.
 */
@Serializable
data class TrackNegotiationResponse(
    val status: String = "",
    val message: String = "",
    val payload: TrackNegotiationPayload? = null,
)
