/*
 * Writes a task returned by the server into the local task table, then passes it to the view
 * model's upsertAndEmit.
 */
package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.storage.table.task.TaskDatabaseTable

internal suspend fun persistSubtask(task: SeldaroTask, viewModel: TaskViewModel) {
    TaskDatabaseTable().insert(task)
    viewModel.upsertAndEmit(task)
}
