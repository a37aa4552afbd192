/*
 * Request body for deleting one message, serialized with its id under the key "id".
 */
package com.seldaro.communication.message.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteMessageRequest(
    @SerialName("id")
    val id: String
)
