/*
 * Holds jobs, the selected job and a search query in state flows that are exposed read-only
 * through IJobRepository. The list and the selection are written through internal functions, and
 * reset restores an empty list, null and an empty query.
 */
package com.seldaro.communication.job.repository

import com.seldaro.core.feature.job.model.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class JobRepository : IJobRepository {
  private val _allJobsState = MutableStateFlow<ArrayList<Job>>(arrayListOf())
  override val allJobs: StateFlow<ArrayList<Job>> = _allJobsState
  internal suspend fun emitAllJobs(value: ArrayList<Job>) { _allJobsState.emit(value) }
  /**
   * The filtered result is copied into a new ArrayList to match the flow's type. An unknown id
   * leaves an equal list, so nothing is emitted.
   */
  internal fun removeJob(id: String) { _allJobsState.update { list -> ArrayList(list.filterNot { it.id == id }) } }

  private val _selectedJobState = MutableStateFlow<Job?>(null)
  override val selectedJob: StateFlow<Job?> = _selectedJobState
  internal fun setSelectedJob(value: Job?) { _selectedJobState.value = value }

  private val _searchQueryState = MutableStateFlow("")
  override val searchQuery: StateFlow<String> = _searchQueryState

  override fun reset() {
    _allJobsState.value = arrayListOf()
    _selectedJobState.value = null
    _searchQueryState.value = ""
  }
}
