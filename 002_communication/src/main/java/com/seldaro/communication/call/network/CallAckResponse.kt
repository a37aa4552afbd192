package com.seldaro.communication.call.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Private to this file; the empty defaults let decoding succeed when keys are missing.
 */
@Serializable
private data class CallAckResponse(
    @SerialName("status") val status: String = "",
    @SerialName("message") val message: String = ""
)
