/*
 * Deletes a task by id through the shared TaskNetwork. Any non-null response removes it locally
 * and clears a matching selection. A null response is logged and sets an error.
 */
package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.communication.task.network.TaskNetwork
import kotlinx.coroutines.launch

internal suspend fun TaskViewModel.deleteTaskFlow(id: String, onResult: (Boolean) -> Unit) {
        TaskNetwork.shared().delete(id) { response ->
                if (response != null) {
                        scope.launch { repository.removeTask(id) }
                        if (repository.selectedTask.value?.id == id) repository.setSelectedTask(null)
                } else {
                        SeldaroLogger.e("TaskViewModel", "delete: null response for id=${id}")
                        _error.value = "Failed to delete task"
                }
                // The result reports only whether a response came back.
                onResult(response != null)
        }
}
