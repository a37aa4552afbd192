package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateTaskRequest

internal class EditTaskSuspendLambda(
    private val viewModel: TaskViewModel,
    private val taskId: String,
    private val title: String,
    private val description: String,
    private val dueDate: String,
    private val priority: String
) : suspend ((TaskResponse) -> Unit) -> Unit {
    override suspend operator fun invoke(done: (TaskResponse) -> Unit) {
        // Sets only title, description, dueDate and priority. Every other UpdateTaskRequest field
        // keeps its default.
        viewModel.network.update(
            UpdateTaskRequest(taskId, title = title, description = description, dueDate = dueDate, priority = priority),
            done
        )
    }
}
