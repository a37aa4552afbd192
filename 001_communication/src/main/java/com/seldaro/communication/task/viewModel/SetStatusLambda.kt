package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateTaskRequest

// Sends only the new status value for the task.
internal class SetStatusLambda(private val viewModel: TaskViewModel, private val taskId: String, private val status: TaskStatus) {
 suspend operator fun invoke(done: (TaskResponse) -> Unit) {
  // status.value is sent rather than the TaskStatus itself, and every other request field keeps
  // its default.
  viewModel.network.update(UpdateTaskRequest(taskId = taskId, status = status.value), done)
 }
}
