package com.seldaro.core.feature.event.network

import com.seldaro.core.feature.event.model.Event
import kotlinx.serialization.Serializable

/**
 * Answer of event create, update, rsvp and delete. The event API reports [status] as the numeric
 * HTTP-style code (200 on success).
 */
@Serializable
data class CreateEventResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: Event? = null,
)

/** Answer of event retrieve; [status] is numeric like the other event answers. */
@Serializable
data class RetrieveEventResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: List<Event>? = null,
)
