package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.storage.table.task.TaskDatabaseTable

/** Persists + re-emits a task after a status change. */
internal suspend fun persistTaskStatus(
    task: SeldaroTask,
    viewModel: TaskViewModel,
) {
    // The row is stored first, then this task is updated in memory and re-emitted.
    TaskDatabaseTable().insert(task)
    viewModel.upsertAndEmit(task)
}
