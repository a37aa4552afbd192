package com.seldaro.core.feature.call.network

import kotlinx.serialization.Serializable

/** Body of POST api/call/sessions. */
@Serializable
data class CreateCallSessionRequest(
    val roomId: String = "",
)

/**
 * Body of POST api/call/sessions/{sessionId}/tracks. [type] is "publish" (with [trackName] and
 * [mediaKind] of the local track) or "subscribe" (with [trackName] of the remote track and
 * [sessionId] of the remote session that publishes it).
 */
@Serializable
data class PublishTrackRequest(
    val sdp: String = "",
    val type: String = "",
    val trackName: String = "",
    val mediaKind: String = "",
    val sessionId: String = "",
)

/** Body of PUT api/call/sessions/{sessionId}/renegotiate. */
@Serializable
data class RenegotiateRequest(
    val sdp: String = "",
)
