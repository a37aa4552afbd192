/*
 * Sends one task's status change to the server. A reply carrying a task is persisted locally and
 * becomes the repository's selected task. A reply without a task is logged and sets the view
 * model's error text.
 */
package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.core.feature.task.network.UpdateTaskRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal suspend fun setTaskStatus(taskId: String, status: TaskStatus, viewModel: TaskViewModel) {
    TaskNetwork.shared().update(
        request = UpdateTaskRequest(taskId = taskId, status = status.value),
        onResult = { response ->
            val task = response?.payload?.task
            if (task != null) {
                // The write is launched on the view model's scope, not awaited, so setSelectedTask
                // runs without waiting for it.
                viewModel.scope.launch { persistTaskStatus(task, viewModel) }
                viewModel.repository.setSelectedTask(task)
            } else {
                SeldaroLogger.e("TaskViewModel", "setStatus: null response for taskId=$taskId")
                viewModel._error.value = "Failed to update task status"
            }
        },
     )
}
