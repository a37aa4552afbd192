/*
 * Read-only StateFlow views of the task list, selected task (null when none) and search text.
 */
package com.seldaro.communication.task.repository.legacy

import com.seldaro.core.feature.task.model.SeldaroTask
import kotlinx.coroutines.flow.StateFlow

interface ITaskRepository {
    val allTasks: StateFlow<ArrayList<SeldaroTask>>
    val selectedTask: StateFlow<SeldaroTask?>
    val searchQuery: StateFlow<String>
}
