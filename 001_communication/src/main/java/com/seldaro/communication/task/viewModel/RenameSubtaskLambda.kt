package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateSubtaskRequest

// taskId + subtaskId identify which subtask on which task to rename. newTitle travels in
// UpdateSubtaskRequest.title.
internal class RenameSubtaskLambda(private val viewModel: TaskViewModel, private val taskId: String,
                                   private val subtaskId: String, private val newTitle: String) {
 suspend operator fun invoke(done: (TaskResponse) -> Unit) {
  // Only title is set, and the result reaches the caller only through done because invoke returns
  // nothing.
  viewModel.network.updateSubtask(UpdateSubtaskRequest(taskId = taskId, subtaskId = subtaskId, title = newTitle), done)
 }
}
