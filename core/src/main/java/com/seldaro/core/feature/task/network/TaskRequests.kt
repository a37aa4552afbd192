package com.seldaro.core.feature.task.network

import com.seldaro.core.feature.task.model.SubTask
import kotlinx.serialization.Serializable

/**
 * Body of POST /api/task/create. [userId] is the creator (the task's assignedBy); a blank
 * [status] means TODO; [priority] is a TaskPriority value.
 */
@Serializable
data class CreateTaskRequest(
    val title: String = "",
    val description: String = "",
    val userId: String = "",
    val dueDate: String = "",
    val status: String = "",
    val priority: String = "",
    val subtasks: List<SubTask> = emptyList(),
    val parentTaskId: String = "",
    val projectId: String = "",
    val businessId: String = "",
)

/**
 * Body of POST /api/task/list. [status] is a comma-separated list of TaskStatus values (blank =
 * any); [page] is 1-based; [scope] is "" (owned or assigned), "OWNED" or "ASSIGNED".
 */
@Serializable
data class RetrieveTaskRequest(
    val userId: String = "",
    val status: String = "",
    val parentTaskId: String = "",
    val projectId: String = "",
    val businessId: String = "",
    val page: Int = 1,
    val limit: Int = 100,
    val scope: String = "",
)

/**
 * Body of POST /api/task/update, a partial update: a blank value (or null [progress] /
 * [subtasks]) leaves the field unchanged, [clear] names fields to blank, and given [subtasks]
 * replace the whole list.
 */
@Serializable
data class UpdateTaskRequest(
    val taskId: String = "",
    val status: String = "",
    val title: String = "",
    val description: String = "",
    val dueDate: String = "",
    val priority: String = "",
    val progress: Int? = null,
    val parentTaskId: String = "",
    val projectId: String = "",
    val businessId: String = "",
    val clear: List<String> = emptyList(),
    val startDate: String = "",
    val assignedTo: String = "",
    val subtasks: List<SubTask>? = null,
)

/** Body of POST /api/task/subtask/add. */
@Serializable
data class AddSubtaskRequest(
    val taskId: String = "",
    val subtask: SubTask = SubTask(),
)

/** Body of POST /api/task/subtask/update; a null field is left unchanged. */
@Serializable
data class UpdateSubtaskRequest(
    val taskId: String = "",
    val subtaskId: String = "",
    val title: String? = null,
    val completed: Boolean? = null,
)

/** Body of POST /api/task/subtask/delete. */
@Serializable
data class DeleteSubtaskRequest(
    val taskId: String = "",
    val subtaskId: String = "",
)
