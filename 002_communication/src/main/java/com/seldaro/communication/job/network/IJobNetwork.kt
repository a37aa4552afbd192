/*
 * Callback-based job network contract in which each suspend call takes a request and passes its
 * response, which may be null, to onResult instead of returning it.
 */
package com.seldaro.communication.job.network

import com.seldaro.core.feature.job.network.CreateJobRequest
import com.seldaro.core.feature.job.network.CreateJobResponse
import com.seldaro.core.feature.job.network.RetrieveJobRequest
import com.seldaro.core.feature.job.network.RetrieveJobResponse
import com.seldaro.core.feature.job.network.UpdateJobRequest

interface IJobNetwork {
    suspend fun create(request: CreateJobRequest, onResult: (CreateJobResponse?) -> Unit)
    /**
     * Update reports a CreateJobResponse, the same result type as create.
     */
    suspend fun update(request: UpdateJobRequest, onResult: (CreateJobResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveJobRequest, onResult: (RetrieveJobResponse?) -> Unit)
    suspend fun delete(request: DeleteJobRequest, onResult: (DeleteJobResponse?) -> Unit)
}
