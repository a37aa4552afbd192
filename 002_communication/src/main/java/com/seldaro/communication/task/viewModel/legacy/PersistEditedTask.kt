/*
 * Stores an edited task the same way, inserting it into a new TaskDatabaseTable, then calling
 * upsertAndEmit.
 */
package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.storage.table.task.TaskDatabaseTable

internal suspend fun TaskViewModel.persistEditedTask(task: SeldaroTask) {
        TaskDatabaseTable().insert(task)
        upsertAndEmit(task)
}
