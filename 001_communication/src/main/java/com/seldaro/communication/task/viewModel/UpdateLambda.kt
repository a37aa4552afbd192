package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateTaskRequest

/**
 * Sends the caller-built request as is and adds no fields.
 */
internal class UpdateLambda(private val viewModel: TaskViewModel, private val request: UpdateTaskRequest) {
 suspend operator fun invoke(done: (TaskResponse) -> Unit) {
  viewModel.network.update(request, done)
 }
}
