/*
 * Envelopes of the chat-call service: two carry one Call, one a list of Calls, and every payload
 * is nullable.
 */
package com.seldaro.core.feature.chat.call.network

import com.seldaro.core.feature.chat.call.model.Call
import kotlinx.serialization.Serializable

@Serializable
data class InitiateCallResponse(
    val status: String = "",
    val message: String = "",
    val payload: Call? = null,
)

@Serializable
data class EndCallResponse(
    val status: String = "",
    val message: String = "",
    val payload: Call? = null,
)

/**
 * A missing list decodes to null, not to an empty list.
 */
@Serializable
data class FetchCallResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Call>? = null,
)
