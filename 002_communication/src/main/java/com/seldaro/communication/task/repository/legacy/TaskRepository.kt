/*
 * Holds task state as three StateFlows, exposed read-only through ITaskRepository: the task list,
 * the selected task and a search query. The search query has no setter here.
 */
package com.seldaro.communication.task.repository.legacy

import com.seldaro.core.feature.task.model.SeldaroTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class TaskRepository: ITaskRepository {
    private val _allTasksState = MutableStateFlow<ArrayList<SeldaroTask>>(arrayListOf())
    override val allTasks: StateFlow<ArrayList<SeldaroTask>> = _allTasksState
    internal suspend fun emitAllTasks(value: ArrayList<SeldaroTask>) = _allTasksState.emit(value)
    /**
     * update retries its transform on contention, so concurrent removals don't lose each other. An
     * unknown id produces an equal new list.
     */
    internal suspend fun removeTask(id: String) = _allTasksState.update { ArrayList(it.filterNot { t -> t.id == id }) }

    private val _selectedTaskState = MutableStateFlow<SeldaroTask?>(null)
    override val selectedTask: StateFlow<SeldaroTask?> = _selectedTaskState
    internal fun setSelectedTask(value: SeldaroTask?) { _selectedTaskState.value = value }

    private val _searchQueryState = MutableStateFlow("")
    override val searchQuery: StateFlow<String> = _searchQueryState
}
