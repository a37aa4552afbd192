/*
 * The envelope that IceServerProvider decodes; the defaults let absent status, message or payload
 * keys still decode.
 */
package com.seldaro.communication.call.webrtc

import com.seldaro.core.feature.call.model.IceServerBundle
import kotlinx.serialization.Serializable

@Serializable
internal data class IceServerResponse(
    val status: String = "",
    val message: String = "",
    val payload: IceServerBundle? = null,
)
