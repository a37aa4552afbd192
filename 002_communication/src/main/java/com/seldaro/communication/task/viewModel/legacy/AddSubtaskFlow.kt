/*
 * Sends a new subtask list for one task through the shared TaskNetwork and handles the reply in
 * its callback. A returned task is persisted in a launched coroutine and becomes the selected
 * task. A missing one is logged, the caller's earlier snapshot is reselected when it still
 * matches, and an error message is set. onResult gets the returned task or null.
 */
package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.network.UpdateTaskRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal suspend fun TaskViewModel.addSubtaskFlow(
        taskId: String,
        updatedSubtasks: List<SubTask>,
        currentTask: SeldaroTask,
        onResult: (SeldaroTask?) -> Unit
) {
        TaskNetwork.shared().update(
                UpdateTaskRequest(
                        taskId = taskId,
                        subtasks = updatedSubtasks
                )
        ) { response ->
                val updated = response?.payload?.task
                if (updated != null) {
                        // The launch is not awaited, so onResult below can run before the database
                        // write finishes.
                        scope.launch { persistEditedTask(updated) }
                        repository.setSelectedTask(updated)
                } else {
                        SeldaroLogger.e(
                                "TaskViewModel",
                                "addSubtask: null response for taskId=${taskId}"
                        )
                        // Put the previous task state back if it is still the selected one
                        if (repository.selectedTask.value?.id == currentTask.id)
                                // The check compares ids only, so the snapshot is restored only
                                // when no other task was selected meanwhile.
                                repository.setSelectedTask(currentTask)
                        _error.value = "Failed to add subtask"
                }
                onResult(updated)
        }
}
