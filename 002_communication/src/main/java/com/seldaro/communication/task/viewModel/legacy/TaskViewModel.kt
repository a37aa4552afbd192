package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.task.handler.TaskHandler
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.task.TaskDatabaseTable

import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TaskViewModel : AppViewModel() {

    internal val repository = TaskHandler.shared().repository
    val allTasks: StateFlow<ArrayList<SeldaroTask>> get() = repository.allTasks
    val selectedTask: StateFlow<SeldaroTask?> get() = repository.selectedTask
    val searchQuery: StateFlow<String> get() = repository.searchQuery

    // Surfaced to the UI so an API failure is visible somewhere.
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    fun clearError() { _error.value = null }

    fun retrieve() {
        val userId = AuthHandler.shared().userId
        // Without a signed-in user nothing is loaded and no loading state starts.
        if (userId.isEmpty()) return
        // Stored tasks are requested before the network fetch is launched.
        loadFromStorage()
        startLoading()
        scope.launch { retrieveTasks(userId, this@TaskViewModel) }
    }


    fun selectTask(task: SeldaroTask) = repository.setSelectedTask(task)

    fun createTask(
        title: String,
        description: String,
        dueDate: String,
        priority: String,
        subtasks: List<SubTask>,
        status: String = "",
        projectId: String = "",
        businessId: String = "",
        parentTaskId: String = "",
        onResult: (SeldaroTask?) -> Unit
    ) {
        // Read before launching; unlike retrieve, an empty id is not checked here.
        val userId = AuthHandler.shared().userId
        scope.launch {
            createTaskFlow(
                title, description, userId, dueDate, status, priority,
                subtasks, parentTaskId, projectId, businessId, onResult
            )
        }
    }

    fun setStatus(taskId: String, status: TaskStatus) {
        scope.launch { setTaskStatus(taskId, status, this@TaskViewModel) }
    }

    fun editTask(taskId: String, title: String, description: String, dueDate: String, priority: String, onResult: (SeldaroTask?) -> Unit) {
        scope.launch { runEditTask(taskId, title, description, dueDate, priority, this@TaskViewModel, onResult) }
    }

    fun markCompleted(taskId: String, onResult: (SeldaroTask?) -> Unit = {}) {
        scope.launch { markTaskCompleted(taskId, this@TaskViewModel, onResult) }
    }

    fun delete(id: String, onResult: (Boolean) -> Unit = {}) {
        scope.launch { deleteTaskFlow(id, onResult) }
    }

    // Toggle isCompleted for the tapped subtask of the selected task. Optimistic:
    // updates selectedTask immediately and re-persists the whole subtask list.
    fun toggleSubtask(taskId: String, subtask: SubTask, onResult: (SeldaroTask?) -> Unit = {}) {
        // With no selected task this returns without launching anything, so onResult is never
        // called.
        val current = repository.selectedTask.value ?: return
        val targetCompleted = !subtask.isCompleted
        // Match by id when available (so two equal titles aren't confused), else by content.
        var matched = false
        val newSubtasks = current.subtasks.map { st ->
            if (!matched && subtaskMatches(st, subtask)) {
                matched = true
                // A row stored without an id gets one here, so later taps can match it by id.
                val id = st.id.ifBlank { newSubtaskId() }
                st.copy(id = id, isCompleted = targetCompleted)
            } else st
        }
        val optimistic = current.copy(subtasks = newSubtasks).also {
            // Reassigned after copy so the optimistic task keeps the id and timestamps of current.
            it.id = current.id; it.createdAt = current.createdAt; it.updatedAt = current.updatedAt
        }
        repository.setSelectedTask(optimistic)
        scope.launch { toggleSubtaskUpdate(taskId, newSubtasks, this@TaskViewModel, current, onResult) }
    }

    // Append a subtask with a fresh string id, then re-persist the whole list. Optimistic:
    // updates selectedTask immediately, then syncs in the background.
    fun addSubtask(taskId: String, title: String, onResult: (SeldaroTask?) -> Unit = {}) {
        // Blank titles are ignored without calling onResult; others are stored trimmed.
        if (title.isBlank()) return
        val current = repository.selectedTask.value ?: return
        val newSubtask = SubTask(id = newSubtaskId(), title = title.trim())
        val newSubtasks = current.subtasks + newSubtask
        val optimistic = current.copy(subtasks = newSubtasks).also {
            it.id = current.id; it.createdAt = current.createdAt; it.updatedAt = current.updatedAt
        }
        repository.setSelectedTask(optimistic)
        scope.launch { addSubtaskFlow(taskId, newSubtasks, current, onResult) }
    }

    // Client-generated subtask id, e.g. "SUBTASK-<epoch ms>-<8 hex chars>".
    // `Uuid.random()` is preferred for the suffix; where it throws, a PRNG hex is used instead.
    @OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
    internal fun newSubtaskId(): String {
        val ms = Clock.System.now().toEpochMilliseconds()
        val suffix = try {
            // The UUID hex without dashes is 32 chars; only the first 8 are kept, matching the
            // fallback's width.
            Uuid.random().toString().replace("-", "").take(8)
        } catch (e: Throwable) {
            SeldaroLogger.w("TaskViewModel", "newSubtaskId: Uuid.random() failed (${e.message}); using PRNG fallback")
            // toUInt keeps a negative Int from printing a minus sign, e.g. -1 becomes "ffffffff";
            // padStart widens 0xabc to "00000abc".
            Random.nextInt().toUInt().toString(16).padStart(8, '0').take(8)
        }
        return "SUBTASK-$ms-$suffix"
    }

    // Identify which stored subtask a tapped row refers to. Prefer a non-blank id; when both
    // sides have no id, fall back to the title + completion state of the first match.
    internal fun subtaskMatches(existing: SubTask, tapped: SubTask): Boolean =
        if (existing.id.isBlank() && tapped.id.isBlank()) {
            // If only one side has an id, the id comparison below runs and an empty id never
            // equals a set one.
            existing.title == tapped.title && existing.isCompleted == tapped.isCompleted
        } else existing.id == tapped.id

    private fun loadFromStorage() {
        scope.launch {
            // The user id is read again here rather than passed in from retrieve.
            TaskDatabaseTable().retrieve(AuthHandler.shared().userId) { data ->
                scope.launch { emitLoadedTasks(this@TaskViewModel, data) }
            }
        }
    }

    // Replace the task in the repository StateFlow when its id is already present, otherwise
    // prepend it — so a newly-created task appears immediately even when the list starts empty.
    internal suspend fun upsertAndEmit(task: SeldaroTask) {
        val list = repository.allTasks.value
        // Builds a new list instead of mutating the current value; a new task goes first, e.g. [B,
        // C] plus A gives [A, B, C].
        val newList = if (list.any { it.id == task.id }) {
            ArrayList(list.map { if (it.id == task.id) task else it })
        } else {
            ArrayList(listOf(task) + list)
        }
        repository.emitAllTasks(newList)
    }
}
