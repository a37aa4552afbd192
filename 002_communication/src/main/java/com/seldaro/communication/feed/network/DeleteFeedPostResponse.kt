/*
 * Serializable deletion result with status and message; the defaults let a body missing either key
 * still decode.
 */
package com.seldaro.communication.feed.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteFeedPostResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = ""
)
