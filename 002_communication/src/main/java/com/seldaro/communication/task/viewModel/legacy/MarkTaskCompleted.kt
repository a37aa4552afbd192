/*
 * Sends a status-only update that marks one task completed. In the callback, a returned task is
 * persisted on the view model's scope and made the selected task; otherwise an error is logged and
 * set on the view model. onResult gets the task or null in both cases.
 */
package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.core.feature.task.network.UpdateTaskRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

/**
 * Moves a task to [TaskStatus.COMPLETED] through the network update call.
 * Only the task id and `status` are set on the request.
 */
internal suspend fun markTaskCompleted(
    taskId: String,
    viewModel: TaskViewModel,
    onResult: (SeldaroTask?) -> Unit,
) {
    val network = TaskNetwork.shared()
    val request = UpdateTaskRequest(
        taskId = taskId,
        status = TaskStatus.COMPLETED.value,
    )
    network.update(request = request, onResult = { response ->
        val task = response?.payload?.task
        if (task != null) {
            // Persisting runs in a new coroutine, so setSelectedTask and onResult can run before
            // the database write finishes.
            viewModel.scope.launch { persistCompletedTask(task, viewModel) }
            viewModel.repository.setSelectedTask(task)
        } else {
            SeldaroLogger.e("TaskViewModel", "markCompleted: null response for taskId=$taskId")
            viewModel._error.value = "Failed to mark task completed"
        }
        onResult(task)
    })
}
