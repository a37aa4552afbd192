package com.seldaro.communication.call.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Internal to the module (CallNetwork decodes it); the empty defaults let decoding succeed when keys are missing.
 */
@Serializable
internal data class CallAckResponse(
    @SerialName("status") val status: String = "",
    @SerialName("message") val message: String = ""
)
