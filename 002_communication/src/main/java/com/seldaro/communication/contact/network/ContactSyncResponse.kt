/*
 * Holds the decoded reply to a contact sync; either list may be absent from the reply, and it then
 * reads as empty.
 */
package com.seldaro.communication.contact.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status and message have no defaults, so decoding fails when either key is missing.
 */
@Serializable
data class ContactSyncResponse(
    @SerialName("status")
    val status: String,
    @SerialName("message")
    val message: String,

    // Registered users
    @SerialName("payload")
    val payload: List<SyncedContact> = emptyList(),

    // Unregistered numbers
    @SerialName("unregistered")
    val unregistered: List<ContactEntry> = emptyList()
)
