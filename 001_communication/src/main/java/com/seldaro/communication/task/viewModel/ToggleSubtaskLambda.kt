package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateSubtaskRequest

/**
 * Sends completed as an absolute target value rather than a flip, so repeating the call sends the
 * same value.
 */
internal class ToggleSubtaskLambda(private val viewModel: TaskViewModel, private val taskId: String,
                                   private val subtaskId: String, private val targetCompleted: Boolean) {
 suspend operator fun invoke(done: (TaskResponse) -> Unit) {
  viewModel.network.updateSubtask(UpdateSubtaskRequest(taskId = taskId, subtaskId = subtaskId, completed = targetCompleted), done)
 }
}
