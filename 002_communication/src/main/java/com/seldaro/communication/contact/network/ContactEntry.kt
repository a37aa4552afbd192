package com.seldaro.communication.contact.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single contact entry sent to the backend.
 */
@Serializable
data class ContactEntry(
    @SerialName("name")
    val name: String,
    @SerialName("mobile")
    val mobile: String,
    @SerialName("dialCode")
    val dialCode: String = ""
)
