package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.core.feature.task.network.RetrieveTaskRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

/**
 * Fetches the user's tasks and, on success, persists them in the local DB and emits them.
 * Failures set an error message on the view model.
 */
internal suspend fun retrieveTasks(userId: String, viewModel: TaskViewModel) {
    val network = TaskNetwork.shared()
    val request = RetrieveTaskRequest(userId = userId)
    network.retrieve(request = request, onResult = { response ->
        viewModel.stopLoading()
        val tasks = response?.payload?.tasks
        // An empty list counts as success and clears the error; only a null list fails.
        if (tasks == null) {
            viewModel._error.value = "Failed to load tasks"
        } else {
            viewModel._error.value = null
        }
        if (tasks != null) {
            // Storing and emitting both happen in this coroutine, after the callback returns.
            viewModel.scope.launch { persistRetrievedTasks(tasks, viewModel) }
        } else {
            SeldaroLogger.e("TaskViewModel", "retrieve: null response or empty payload")
        }
    })
}
