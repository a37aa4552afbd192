package com.seldaro.core.feature.event.network

import kotlinx.serialization.Serializable

/** Body of POST /api/event/create; [meetingType] is a MeetingType value. */
@Serializable
data class CreateEventRequest(
    val title: String = "",
    val description: String = "",
    val dateTime: String = "",
    val endDateTime: String = "",
    val location: String = "",
    val meetingType: String = "",
    val meetingLink: String = "",
)

/** Body of POST /api/event/update; a null field is left unchanged. */
@Serializable
data class UpdateEventRequest(
    val eventId: String = "",
    val title: String? = null,
    val description: String? = null,
    val dateTime: String? = null,
    val endDateTime: String? = null,
    val location: String? = null,
    val meetingType: String? = null,
    val meetingLink: String? = null,
)

/** Body of POST /api/event/retrieve: the events visible to [userId]. */
@Serializable
data class RetrieveEventRequest(
    val userId: String = "",
)

/** Body of POST /api/event/rsvp; [status] is an RsvpStatus value. */
@Serializable
data class RsvpEventRequest(
    val eventId: String = "",
    val userId: String = "",
    val status: String = "",
)
