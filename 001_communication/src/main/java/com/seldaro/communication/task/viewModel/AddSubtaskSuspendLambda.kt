package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.network.AddSubtaskRequest
import com.seldaro.core.feature.task.network.TaskResponse

/**
 * Adds one subtask to the task taskId. The server's TaskResponse is handed to done exactly as
 * received.
 */
internal class AddSubtaskSuspendLambda(
    private val viewModel: TaskViewModel,
    private val taskId: String,
    private val subtask: SubTask
) : suspend ((TaskResponse) -> Unit) -> Unit {
    override suspend operator fun invoke(done: (TaskResponse) -> Unit) {
        viewModel.network.addSubtask(
            AddSubtaskRequest(taskId, subtask),
            done
        )
    }
}
