/*
 * Serializable request body that names the feed post to delete by its id.
 */
package com.seldaro.communication.feed.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteFeedPostRequest(
    @SerialName("id")
    val id: String = ""
)
