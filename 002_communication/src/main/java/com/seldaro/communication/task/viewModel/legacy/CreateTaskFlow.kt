/*
 * Builds a CreateTaskRequest from the given fields and submits it through the shared TaskNetwork.
 * In the callback, a returned task is stored by persistCreatedTask in a launched coroutine, while
 * a null response or payload is only logged. The caller's onResult receives the created task, or
 * null when none came back.
 */
package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.network.CreateTaskRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal suspend fun TaskViewModel.createTaskFlow(
        title: String,
        description: String,
        userId: String,
        dueDate: String,
        status: String,
        priority: String,
        subtasks: List<SubTask>,
        parentTaskId: String,
        projectId: String,
        businessId: String,
        onResult: (SeldaroTask?) -> Unit
) {
        // Every field is passed through as given, and no value is checked or defaulted here.
        TaskNetwork.shared()
                .create(
                        CreateTaskRequest(
                                title = title,
                                description = description,
                                userId = userId,
                                dueDate = dueDate,
                                status = status,
                                priority = priority,
                                subtasks = subtasks,
                                parentTaskId = parentTaskId,
                                projectId = projectId,
                                businessId = businessId
                        )
                ) { response ->
                        val task = response?.payload?.task
                        if (task != null) {
                                // The launched write is not joined, so onResult(task) may run
                                // before the task reaches the database.
                                scope.launch { persistCreatedTask(task) }
                        } else {
                                // Unlike the subtask and delete flows, this failure path sets no
                                // _error value and leaves the selected task untouched.
                                SeldaroLogger.e(
                                        "TaskViewModel",
                                        "createTask: null response or payload"
                                )
                        }
                        onResult(task)
                }
}
