/*
 * Exposes the job list, the selected job (null when none) and the search query as read-only state
 * flows.
 */
package com.seldaro.communication.job.repository.legacy

import com.seldaro.core.feature.job.model.Job
import kotlinx.coroutines.flow.StateFlow

interface IJobRepository {
    val allJobs: StateFlow<ArrayList<Job>>
    val selectedJob: StateFlow<Job?>
    val searchQuery: StateFlow<String>
}
