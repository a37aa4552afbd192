package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.TaskStatus

/**
 * Task list filter; [matches] checks a single task against it for the given user.
 */
internal data class TaskFilter(
    val statuses: List<TaskStatus> = emptyList(),
    val projectId: String = "",
    val parentTaskId: String = "",
    val businessId: String = "",
    val scope: String = ""
) {
    /**
     * Personal means no project, parent or business restriction. Only then does scope apply in
     * matches.
     */
    internal val isPersonal: Boolean
        get() = projectId.isBlank() && parentTaskId.isBlank() && businessId.isBlank()

    /** This filter is the unfiltered personal view. */
    internal val isDefault: Boolean
        get() = isPersonal && statuses.isEmpty() && normalizedScope == "ALL"

    /**
     * Case and whitespace are ignored. Blank or unknown scopes become "ALL", so " owned " gives
     * "OWNED" and "team" gives "ALL".
     */
    internal val normalizedScope: String
        get() = when (scope.trim().uppercase()) {
            "OWNED" -> "OWNED"
            "ASSIGNED" -> "ASSIGNED"
            else -> "ALL"
        }

    /** Status csv (deduped). */
    internal val statusCsv: String
        get() = statuses.distinct().joinToString(",") { it.value }

    /** `scope` wire value: "ALL" is sent as an empty value. */
    internal val wireScope: String
        get() = if (normalizedScope == "ALL") "" else normalizedScope

    /** Same resulting list contents? (order-insensitive) */
    internal fun sameListAs(other: TaskFilter): Boolean =
        statuses.toSet() == other.statuses.toSet() &&
            projectId == other.projectId &&
            parentTaskId == other.parentTaskId &&
            businessId == other.businessId &&
            normalizedScope == other.normalizedScope

    /**
     * Tasks with isDeleted == 1 never match. Ownership is checked only for personal filters, so
     * project, parent and business views show tasks whoever owns them.
     */
    internal fun matches(task: SeldaroTask, userId: String): Boolean =
        task.isDeleted != 1 && matchesFields(task) && (!isPersonal || matchesScope(task, userId))

    /**
     * A blank field sets no constraint, and an empty status list accepts every status.
     */
    private fun matchesFields(task: SeldaroTask): Boolean =
        (statuses.isEmpty() || task.status in statuses) &&
            (projectId.isBlank() || task.projectId == projectId) &&
            (parentTaskId.isBlank() || task.parentTaskId == parentTaskId) &&
            (businessId.isBlank() || task.businessId == businessId)

    private fun matchesScope(task: SeldaroTask, userId: String): Boolean {
        // Identity unknown → no task can be shown to belong to the user.
        if (userId.isBlank()) return false
        // "ALL" accepts tasks either assigned by or assigned to the user.
        return when (normalizedScope) {
            "OWNED" -> task.assignedBy == userId
            "ASSIGNED" -> task.assignedTo == userId
            else -> task.assignedBy == userId || task.assignedTo == userId
        }
    }
}
