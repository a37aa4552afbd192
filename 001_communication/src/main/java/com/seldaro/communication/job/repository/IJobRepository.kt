/*
 * Read-only view of job state, with reset to clear the list, the selection and the query.
 */
package com.seldaro.communication.job.repository

import com.seldaro.core.feature.job.model.Job
import kotlinx.coroutines.flow.StateFlow

interface IJobRepository {
  val allJobs: StateFlow<ArrayList<Job>>
  val selectedJob: StateFlow<Job?>
  val searchQuery: StateFlow<String>
  fun reset()
}
