/*
 * Serializable result of a delete-job call: status and message strings plus a boolean payload,
 * each taking its default when the key is absent.
 */
package com.seldaro.communication.job.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteJobResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("payload")
    val payload: Boolean = false,
)
