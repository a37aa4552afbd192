/*
 * Writes a newly created task into a new TaskDatabaseTable, then passes it to upsertAndEmit.
 */
package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.storage.table.task.TaskDatabaseTable

internal suspend fun TaskViewModel.persistCreatedTask(task: SeldaroTask) {
        TaskDatabaseTable().insert(task)
        upsertAndEmit(task)
}
