/*
 * Envelopes of the job service, each a status, a message and a nullable Job or list of Jobs.
 */
package com.seldaro.core.feature.job.network

import com.seldaro.core.feature.job.model.Job
import kotlinx.serialization.Serializable

/** Answer of job create and update. */
@Serializable
data class CreateJobResponse(
    val status: String = "",
    val message: String = "",
    val payload: Job? = null,
)

/**
 * An absent payload decodes to null.
 */
@Serializable
data class RetrieveJobResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Job>? = null,
)
