/*
 * Sends the edited fields of one task as an update. A returned task is persisted through
 * persistEditedTask on the view model's scope and made the selected task; a missing one is only
 * logged. onResult gets the task or null.
 */
package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.network.UpdateTaskRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

/**
 * Fires the UPDATE request, persists the edited task locally, and surfaces it to
 * the UI.
 */
internal suspend fun runEditTask(
    taskId: String,
    title: String?,
    description: String?,
    dueDate: String?,
    priority: String?,
    viewModel: TaskViewModel,
    onResult: (SeldaroTask?) -> Unit,
) {
    val network = TaskNetwork.shared()
    // Null arguments become empty strings, so none of these four fields is null in the request.
    val request = UpdateTaskRequest(
        taskId = taskId,
        title = title ?: "",
        description = description ?: "",
        dueDate = dueDate ?: "",
        priority = priority ?: "",
    )
    network.update(request = request, onResult = { response ->
        val task = response?.payload?.task
        if (task != null) {
            viewModel.scope.launch { viewModel.persistEditedTask(task) }
            viewModel.repository.setSelectedTask(task)
        } else {
            SeldaroLogger.e("TaskViewModel", "editTask: null response or payload")
        }
        onResult(task)
    })
}
