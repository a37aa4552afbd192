package com.seldaro.communication.task.repository

import com.seldaro.core.feature.task.model.SeldaroTask
import kotlinx.coroutines.flow.StateFlow

interface ITaskRepository {
    /**
     * Entries may be null, so readers must handle null elements.
     */
    val allTasks: StateFlow<ArrayList<SeldaroTask?>>
    val selectedTask: StateFlow<SeldaroTask?>
    val searchQuery: StateFlow<String>

    fun reset()
}
