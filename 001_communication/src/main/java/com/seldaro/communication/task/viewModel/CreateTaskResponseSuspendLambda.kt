package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.network.CreateTaskRequest
import com.seldaro.core.feature.task.network.TaskResponse

/**
 * Holds every field of a new task, so that the create call can run later as a suspend function
 * that takes the completion callback.
 */
internal class CreateTaskResponseSuspendLambda(
    private val viewModel: TaskViewModel,
    private val title: String,
    private val description: String,
    private val userId: String,
    private val dueDate: String,
    private val status: String,
    private val priority: String,
    private val subtasks: List<SubTask>,
    private val parentTaskId: String,
    private val projectId: String,
    private val businessId: String
) : suspend ((TaskResponse) -> Unit) -> Unit {
    override suspend operator fun invoke(done: (TaskResponse) -> Unit) {
        // title and description are passed by position, so they must remain the first two
        // parameters of CreateTaskRequest, in this order.
        viewModel.network.create(
            CreateTaskRequest(
                title,
                description,
                userId = userId,
                dueDate = dueDate,
                status = status,
                priority = priority,
                subtasks = subtasks,
                parentTaskId = parentTaskId,
                projectId = projectId,
                businessId = businessId
            ),
            done
        )
    }
}
