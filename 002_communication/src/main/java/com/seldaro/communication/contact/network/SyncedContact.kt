/*
 * Describes one synced contact by user ID, name and mobile.
 */
package com.seldaro.communication.contact.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails unless the JSON has all three keys.
 */
@Serializable
data class SyncedContact(
    @SerialName("userId")
    val userId: String,
    @SerialName("name")
    val name: String,
    @SerialName("mobile")
    val mobile: String,
)
