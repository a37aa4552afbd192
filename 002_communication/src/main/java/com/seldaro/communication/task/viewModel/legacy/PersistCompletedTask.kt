/*
 * Writes the completed task to the local task table, then calls upsertAndEmit; the insert runs
 * before the emit starts.
 */
package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.storage.table.task.TaskDatabaseTable

/** Persist + re-emit helper used by [markTaskCompleted]. */
internal suspend fun persistCompletedTask(
    task: SeldaroTask,
    viewModel: TaskViewModel,
) {
    TaskDatabaseTable().insert(task)
    viewModel.upsertAndEmit(task)
}
