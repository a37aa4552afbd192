package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateTaskRequest

internal class MarkCompletedSuspendLambda(
    private val viewModel: TaskViewModel,
    private val taskId: String
) : suspend ((TaskResponse) -> Unit) -> Unit {
    override suspend operator fun invoke(done: (TaskResponse) -> Unit) {
        // Only status is set, to TaskStatus.COMPLETED.value. The other request fields keep their
        // defaults.
        viewModel.network.update(
            UpdateTaskRequest(taskId, status = TaskStatus.COMPLETED.value),
            done
        )
    }
}
