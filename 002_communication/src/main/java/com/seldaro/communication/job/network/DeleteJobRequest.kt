/*
 * Serializable delete-job body whose id is written under the JSON key _id.
 */
package com.seldaro.communication.job.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteJobRequest(
    @SerialName("_id")
    val id: String = "",
)
