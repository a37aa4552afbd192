package com.seldaro.core.feature.chat.call.network

import kotlinx.serialization.Serializable

/** Body of POST /api/chat/call/create. */
@Serializable
data class InitiateCallRequest(
    val callerId: String = "",
    val receiverIds: String = "",
    val callType: String = "",
    val conversationId: String = "",
)

/** Body of POST /api/chat/call/end. */
@Serializable
data class EndCallRequest(
    val callId: String = "",
)

/** Body of POST /api/chat/call/retrieve: the call history of [userId]. */
@Serializable
data class FetchCallRequest(
    val userId: String = "",
)
