package com.seldaro.communication.contact.model

/**
 * A single contact read from the device Contacts app.
 * Plain data class — no Android types.
 */
data class DeviceContact(
    val name: String = "",
    val phoneNumber: String = "",
    val dialCode: String = "",
    val emailAddress: String = ""
)
