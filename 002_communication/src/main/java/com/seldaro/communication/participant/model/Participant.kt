/*
 * A serializable participant record in which only userId lacks a default; isRegistered defaults to
 * true.
 */
package com.seldaro.communication.participant.model

import kotlinx.serialization.Serializable

@Serializable
data class Participant(
    val userId: String,
    val displayName: String = "",
    val subtitle: String = "",
    val phoneNumber: String = "",
    val isRegistered: Boolean = true
)
