/*
 * Serializable request body carrying the id of the event to delete.
 */
package com.seldaro.communication.event.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteEventRequest(
    @SerialName("eventId")
    val eventId: String = ""
)
