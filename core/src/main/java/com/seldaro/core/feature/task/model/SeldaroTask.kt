package com.seldaro.core.feature.task.model

import com.seldaro.core.model.BaseModel
import kotlinx.serialization.Serializable

/**
 * A task. [assignedTo] and [attachments] are comma-separated lists; [assignedBy] is the creator's
 * user id; [isDeleted] is 1 once deleted; [dueDate] and [startDate] are free text.
 */
@Serializable
data class SeldaroTask(
    override var id: String = "",
    val title: String = "",
    val description: String = "",
    val status: TaskStatus = TaskStatus.TODO,
    val priority: TaskPriority = TaskPriority.MEDIUM,
    val dueDate: String = "",
    val startDate: String = "",
    val assignedTo: String = "",
    val assignedBy: String = "",
    val projectId: String = "",
    val parentTaskId: String = "",
    val businessId: String = "",
    val subtasks: List<SubTask> = emptyList(),
    val attachments: String = "",
    val progress: Int = 0,
    val isDeleted: Int = 0,
    override var createdAt: String = "",
    override var updatedAt: String = "",
) : BaseModel

/** A checklist item of a task. */
@Serializable
data class SubTask(
    val id: String = "",
    val title: String = "",
    val isCompleted: Boolean = false,
    val status: TaskStatus = TaskStatus.TODO,
)

@Serializable
enum class TaskStatus(val value: String) {
    TODO("TODO"),
    IN_PROGRESS("IN_PROGRESS"),
    BLOCKED("BLOCKED"),
    ON_HOLD("ON_HOLD"),
    COMPLETED("COMPLETED"),
    CANCELLED("CANCELLED"),
}

@Serializable
enum class TaskPriority(val value: String) {
    HIGH("HIGH"),
    MEDIUM("MEDIUM"),
    LOW("LOW"),
}
