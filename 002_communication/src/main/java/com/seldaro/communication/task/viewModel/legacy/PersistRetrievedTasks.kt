package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.storage.table.task.TaskDatabaseTable

/** Local-DB write + emit path for a fully-loaded task list. */
internal suspend fun persistRetrievedTasks(
    tasks: List<SeldaroTask>,
    viewModel: TaskViewModel,
) {
    // The whole list is stored first, then a copy is emitted to listeners.
    TaskDatabaseTable().insert(tasks)
    viewModel.repository.emitAllTasks(ArrayList(tasks))
}
