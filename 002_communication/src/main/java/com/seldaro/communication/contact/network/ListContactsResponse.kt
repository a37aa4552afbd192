/*
 * Holds a contact-list reply: a status, a message and the synced contacts.
 */
package com.seldaro.communication.contact.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON keys take these defaults, so {} decodes as a success with no contacts.
 */
@Serializable
data class ListContactsResponse(
    @SerialName("status")
    val status: String = "SUCCESS",
    @SerialName("message")
    val message: String  = "Retrieved successfully",
    @SerialName("payload")
    val payload: List<SyncedContact> = emptyList(),
)
