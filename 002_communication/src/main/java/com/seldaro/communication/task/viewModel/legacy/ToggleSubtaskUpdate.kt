/*
 * Sends a task's new subtask list to the server and reports the outcome through onResult. A
 * returned task is persisted in the background and selected. A missing task is logged, the
 * selection is rolled back to currentTask, and an error text is set. onResult gets the task, or
 * null, after these steps.
 */
package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.network.UpdateTaskRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal suspend fun toggleSubtaskUpdate(taskId: String,
                                         updatedSubtasks: List<SubTask>,
                                         viewModel: TaskViewModel,
                                         currentTask: SeldaroTask,
                                         onResult: (SeldaroTask?) -> Unit) {
    TaskNetwork.shared().update(
        request = UpdateTaskRequest(
            taskId   = taskId,
            subtasks = updatedSubtasks
        ),
        onResult = { response->
            val task = response?.payload?.task
            if (task != null) {
                viewModel.scope.launch { persistSubtask(task, viewModel) }
                viewModel.repository.setSelectedTask(task)
            } else {
                // The rollback below only happens while the selected task still has currentTask's
                // id. A different task selected since the call is left alone.
                SeldaroLogger.e("TaskViewModel", "toggleSubtask: null response for taskId=$taskId")

                // rollback to currentTask
                if (viewModel.repository.selectedTask.value?.id == currentTask.id) viewModel.repository.setSelectedTask(currentTask)

                viewModel._error.value = "Failed to update subtask"
            }
            onResult(task)
        },
     )
}
