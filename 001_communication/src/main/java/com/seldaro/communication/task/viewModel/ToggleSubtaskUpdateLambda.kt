package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateTaskRequest

// Sends the toggled subtask set, built from the source task, as the task update body.
internal class ToggleSubtaskUpdateLambda(private val viewModel: TaskViewModel, private val taskId: String,
                                         private val toggle: (SeldaroTask) -> SeldaroTask,
                                         private val source: SeldaroTask) {
 suspend operator fun invoke(done: (TaskResponse) -> Unit) {
  // toggle runs on source at every invoke, but only its subtasks are sent, so any other field
  // toggle changes is dropped.
  viewModel.network.update(UpdateTaskRequest(taskId = taskId, subtasks = toggle(source).subtasks), done)
 }
}
