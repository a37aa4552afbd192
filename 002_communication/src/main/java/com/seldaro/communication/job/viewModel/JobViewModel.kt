/*
 * Holds the UI-facing state for jobs and turns user actions into network calls whose results go to
 * the local job table and then to the job repository. The job list and selection are read through
 * to the repository's flows, while failure messages live in this model's own error flow. Retrieval
 * first fills the list from storage and then asks the network. Create and update write the
 * returned job to the table and merge it into the list. Chats open through a ConversationViewModel
 * created on first use and cleared together with this model.
 */
package com.seldaro.communication.job.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.communication.job.handler.JobHandler
import com.seldaro.communication.job.network.DeleteJobRequest
import com.seldaro.communication.job.network.JobNetwork
import com.seldaro.communication.job.repository.JobRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.job.model.Job
import com.seldaro.core.feature.job.network.CreateJobRequest
import com.seldaro.core.feature.job.network.RetrieveJobRequest
import com.seldaro.core.feature.job.network.UpdateJobRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.job.JobDatabaseTable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class JobViewModel : AppViewModel() {

    //----------------------------------------------------------
    // 🔹 Repository
    //----------------------------------------------------------
    private val repository: JobRepository = JobHandler.shared().repository

    //----------------------------------------------------------
    // 🔹 UI State — StateFlows
    //----------------------------------------------------------
    val allJobs: StateFlow<ArrayList<Job>> get() = repository.allJobs

    /**
     * Like allJobs, this getter reads the repository's flow on each access and holds no copy, so
     * any change made through that repository shows here.
     */
    val selectedJob: StateFlow<Job?> get() = repository.selectedJob

    /**
     * Holds the latest user-facing failure text, or null when there is none; retrieve clears it on
     * success, while the other actions only set it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Meant to be called once the UI has shown the message, so that the message is not shown
     * again.
     */
    fun clearError() { _error.value = null }

    //----------------------------------------------------------
    // 🔹 Retrieve Jobs
    //----------------------------------------------------------
    fun retrieve() {
        // The cached list is emitted in its own coroutine, and nothing orders it against the
        // network emission below; whichever emitAllJobs call runs last replaces the list.
        loadFromStorage()
        startLoading()
        scope.launch {
            JobNetwork.shared().retrieve(RetrieveJobRequest("")) { response ->
                stopLoading()
                // A response with no payload counts as a failure, and a successful load wipes any
                // earlier error.
                if (response?.payload == null) _error.value = "Failed to load jobs" else _error.value = null
                response?.payload?.let { jobs ->
                    scope.launch {
                        // Writing to the table before emitting means the stored rows already match
                        // when collectors see the new list.
                        JobDatabaseTable().insert(jobs)
                        repository.emitAllJobs(ArrayList(jobs))
                    }
                } ?: SeldaroLogger.e("JobViewModel", "retrieve: null response or empty payload")
            }
        }
    }

    //----------------------------------------------------------
    // 🔹 Select a Job (UI interaction)
    //----------------------------------------------------------
    fun selectJob(job: Job) {
        repository.setSelectedJob(job)
    }

    //----------------------------------------------------------
    // 🔹 Create a Job
    //----------------------------------------------------------
    fun createJob(request: CreateJobRequest, onResult: (Job?) -> Unit) {
        scope.launch {
            JobNetwork.shared().create(request) { response ->
                val created = response?.payload
                if (created != null) {
                    scope.launch {
                        JobDatabaseTable().insert(created)
                        // The returned job is merged into the current list instead of triggering a
                        // full reload.
                        upsertAndEmit(created)
                    }
                } else {
                   SeldaroLogger.e("JobViewModel", "createJob: null response or payload")
                }
                // This runs as soon as the response arrives, before the launched insert and merge
                // finish, so the caller cannot assume allJobs already holds the job.
                onResult(created)
            }
        }
    }

    //----------------------------------------------------------
    // 🔹 Update a Job
    //----------------------------------------------------------
    fun updateJob(request: UpdateJobRequest, onResult: (Job?) -> Unit = {}) {
        scope.launch {
            JobNetwork.shared().update(request) { response ->
                val updated = response?.payload
                if (updated != null) {
                    scope.launch {
                        JobDatabaseTable().insert(updated)
                        upsertAndEmit(updated)
                    }
                    // The updated job becomes the selected job
                    repository.setSelectedJob(updated)
                } else {
                    SeldaroLogger.e("JobViewModel", "updateJob: null response or payload")
                }
                onResult(updated)
            }
        }
    }

    //----------------------------------------------------------
    // 🔹 Delete a Job
    //----------------------------------------------------------
    fun delete(id: String, onResult: (Boolean) -> Unit = {}) {
        scope.launch {
            JobNetwork.shared().delete(DeleteJobRequest(id)) { response ->
                if (response != null) {
                    // Removing the job from the list is left to JobHandler; any non-null response
                    // counts as success, whatever its contents.
                    JobHandler.shared().removeJob(id)
                } else {
                   SeldaroLogger.e("JobViewModel", "delete: null response")
                    _error.value = "Failed to delete job"
                }
                onResult(response != null)
            }
        }
    }

    //----------------------------------------------------------
    // 🔹 Chat with the poster
    //----------------------------------------------------------
    private var conversations: ConversationViewModel? = null

    /**
     * Opens the 1:1 conversation with the job's poster ([Job.ownerId]) and hands its id to
     * onResult: a job chat names the job as its gathering, an indirect one is the plain chat.
     */
    fun initiateChat(job: Job, isIndirect: Boolean, onResult: (String) -> Unit) {
        // Built once and reused across calls, so every chat opened here goes through the same
        // instance.
        val chats = conversations ?: ConversationViewModel().also { conversations = it }
        val opened: (Conversation?) -> Unit = { conversation ->
            if (conversation != null) onResult(conversation.id) else _error.value = "Failed to open chat"
        }
        if (isIndirect) chats.getOrCreateDirect(job.ownerId, opened)
        else chats.openDirectConversation(job.ownerId, job.id, opened)
    }

    override fun onCleared() {
        // The nested model is not owned by any ViewModel store, so its cleanup has to be called
        // here before this model's own cleanup.
        conversations?.onCleared()
        super.onCleared()
    }

    //----------------------------------------------------------
    // 🔹 Helper: load initial data from local storage
    //----------------------------------------------------------
    private fun loadFromStorage() {
        scope.launch {
            // Only the rows for the signed-in user id are read.
            JobDatabaseTable().retrieve(
                AuthHandler.shared().userId,
            ) { data ->
                scope.launch {
                    repository.emitAllJobs(ArrayList(data))
                }
            }
        }
    }

    //----------------------------------------------------------
    // 🔹 Helper: replace the job if present, otherwise prepend it
    //----------------------------------------------------------
    private suspend fun upsertAndEmit(job: Job) {
        // For example, with current [A, B] an updated B' gives [A, B'] and keeps its position,
        // while a new C gives [C, A, B].
        val current = repository.allJobs.value
        val alreadyExists = current.any { it.id == job.id }
        val newList = if (alreadyExists) {
            current.map { if (it.id == job.id) job else it }
        } else {
            listOf(job) + current
        }
        repository.emitAllJobs(ArrayList(newList))
    }
}
