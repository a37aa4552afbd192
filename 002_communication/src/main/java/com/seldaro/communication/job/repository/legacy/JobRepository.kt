/*
 * Holds the job list, the selected job and a search query in state flows. Other code reads them
 * through the read-only IJobRepository properties, while the job list and the selection are
 * changed through the module-internal functions.
 */
package com.seldaro.communication.job.repository.legacy

import com.seldaro.core.feature.job.model.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class JobRepository : IJobRepository {
    private val _allJobsState = MutableStateFlow<ArrayList<Job>>(arrayListOf())
    override val allJobs: StateFlow<ArrayList<Job>> = _allJobsState

    internal suspend fun emitAllJobs(value: ArrayList<Job>) {
        _allJobsState.emit(value)
    }

    /**
     * Publishes a new list without the job whose id matches. If no job matches, the new list
     * equals the old one, so collectors get no new value.
     */
    internal fun removeJob(id: String) {
        _allJobsState.update { currentJobs ->
            ArrayList(currentJobs.filterNot { it.id == id })
        }
    }

    private val _selectedJobState = MutableStateFlow<Job?>(null)
    override val selectedJob: StateFlow<Job?> = _selectedJobState

    internal fun setSelectedJob(value: Job?) {
        _selectedJobState.value = value
    }

    private val _searchQueryState = MutableStateFlow("")
    override val searchQuery: StateFlow<String> = _searchQueryState
}
