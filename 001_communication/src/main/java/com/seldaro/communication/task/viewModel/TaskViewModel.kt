package com.seldaro.communication.task.viewModel

import com.seldaro.core.extension.preserveBaseExact
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.TaskStatus
import kotlinx.coroutines.CompletableDeferred

private const val TAG = "TaskViewModel"

const val TASK_PAGE_SIZE = 100

private const val USER_ID_WAIT_MILLIS = 5000L

private const val USER_ID_POLL_MILLIS = 50L

/** Fields that may be explicitly cleared on a task. */
internal val CLEARABLE_FIELDS: Set<String> = setOf(
    "description",
    "dueDate",
    "startDate",
    "assignedTo",
    "projectId",
    "parentTaskId",
    "subtasks",
)

internal fun SeldaroTask.withSubtasks(subtasks: List<SubTask>): SeldaroTask =
    copy(subtasks = subtasks).preserveBaseExact(this)

/** Replaces the subtask with the given id by the result of [change]; other subtasks stay as they are. */
internal fun SeldaroTask.mapSubtask(
    subtaskId: String,
    change: (SubTask) -> SubTask,
): SeldaroTask = withSubtasks(subtasks.map { if (it.id == subtaskId) change(it) else it })

/** Marks a subtask done or undone, returning it to TODO when reopened from COMPLETED. */
internal fun SubTask.completed(done: Boolean): SubTask = copy(
    isCompleted = done,
    status = when {
        done -> TaskStatus.COMPLETED
        status == TaskStatus.COMPLETED -> TaskStatus.TODO
        else -> status
    },
)

/** Runs [block] with a callback and suspends until the callback delivers a value. */
internal suspend fun <T> call(block: suspend ((T) -> Unit) -> Unit): T {
    val deferred = CompletableDeferred<T>()
    // Only the first callback value completes the deferred, and later ones are ignored. If block
    // never calls back, await suspends until the coroutine is cancelled.
    block { deferred.complete(it) }
    return deferred.await()
}
