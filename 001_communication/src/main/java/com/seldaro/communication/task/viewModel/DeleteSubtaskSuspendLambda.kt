package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.network.DeleteSubtaskRequest
import com.seldaro.core.feature.task.network.TaskResponse

/**
 * Removes the subtask subtaskId from task taskId. The response goes straight to done.
 */
internal class DeleteSubtaskSuspendLambda(
    private val viewModel: TaskViewModel,
    private val taskId: String,
    private val subtaskId: String
) : suspend ((TaskResponse) -> Unit) -> Unit {
    override suspend operator fun invoke(done: (TaskResponse) -> Unit) {
        viewModel.network.deleteSubtask(
            DeleteSubtaskRequest(taskId, subtaskId),
            done
        )
    }
}
