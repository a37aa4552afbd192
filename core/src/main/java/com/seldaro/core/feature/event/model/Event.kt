package com.seldaro.core.feature.event.model

import com.seldaro.core.model.BaseModel
import kotlinx.serialization.Serializable

/**
 * A meeting. [meetingType] holds a [MeetingType.value]; [guests] is a comma-separated list of user
 * ids; [dateTime] and [endDateTime] are free text as entered.
 */
@Serializable
data class Event(
    override var id: String = "",
    val title: String = "",
    val description: String = "",
    val dateTime: String = "",
    val endDateTime: String = "",
    val location: String = "",
    val meetingType: String = "",
    val meetingLink: String = "",
    val organizerName: String = "",
    val guests: String = "",
    override var createdAt: String = "",
    override var updatedAt: String = "",
) : BaseModel

@Serializable
enum class MeetingType(val value: String) {
    IN_PERSON("IN_PERSON"),
    ZOOM("ZOOM"),
    GOOGLE_MEET("GOOGLE_MEET"),
    WEBEX("WEBEX"),
}

@Serializable
enum class RsvpStatus(val value: String) {
    YES("YES"),
    MAYBE("MAYBE"),
    NO("NO"),
}
