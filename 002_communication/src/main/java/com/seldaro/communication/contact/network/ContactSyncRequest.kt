package com.seldaro.communication.contact.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for the contact sync endpoint.
 */
@Serializable
data class ContactSyncRequest(
    @SerialName("userId")
    val userId: String,
    @SerialName("contacts")
    val contacts: List<ContactEntry>
)
