/*
 * Exposes the task list, the selected task and the search query as read-only StateFlows, with
 * reset to clear them.
 */
package com.seldaro.communication.task.repository

import com.seldaro.core.feature.task.model.SeldaroTask
import kotlinx.coroutines.flow.StateFlow

interface ITaskRepository {
    val allTasks: StateFlow<ArrayList<SeldaroTask>>
    val selectedTask: StateFlow<SeldaroTask?>
    val searchQuery: StateFlow<String>

    fun reset()
}
