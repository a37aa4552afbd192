package com.seldaro.communication.task.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.task.handler.TaskHandler
import com.seldaro.communication.task.network.ITaskNetwork
import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.communication.task.repository.TaskRepository
import com.seldaro.communication.task.ui.TaskUiEffect
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.core.feature.task.network.AddSubtaskRequest
import com.seldaro.core.feature.task.network.CreateTaskRequest
import com.seldaro.core.feature.task.network.DeleteSubtaskRequest
import com.seldaro.core.feature.task.network.RetrieveTaskRequest
import com.seldaro.core.feature.task.network.TaskListResponse
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateSubtaskRequest
import com.seldaro.core.feature.task.network.UpdateTaskRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.task.TaskDatabaseTable
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import com.seldaro.core.extension.preserveBaseExact
import kotlinx.coroutines.CompletableDeferred

private const val TAG = "TaskViewModel"

const val TASK_PAGE_SIZE = 100

private const val USER_ID_WAIT_MILLIS = 5000L

private const val USER_ID_POLL_MILLIS = 50L

/** Fields that may be explicitly cleared on a task. */
internal val CLEARABLE_FIELDS: Set<String> = setOf(
    "description",
    "dueDate",
    "startDate",
    "assignedTo",
    "projectId",
    "parentTaskId",
    "subtasks",
)

internal fun SeldaroTask.withSubtasks(subtasks: List<SubTask>): SeldaroTask =
    copy(subtasks = subtasks).preserveBaseExact(this)

/** Replaces the subtask with the given id by the result of [change]; other subtasks stay as they are. */
internal fun SeldaroTask.mapSubtask(
    subtaskId: String,
    change: (SubTask) -> SubTask,
): SeldaroTask = withSubtasks(subtasks.map { if (it.id == subtaskId) change(it) else it })

/** Marks a subtask done or undone, returning it to TODO when reopened from COMPLETED. */
internal fun SubTask.completed(done: Boolean): SubTask = copy(
    isCompleted = done,
    status = when {
        done -> TaskStatus.COMPLETED
        status == TaskStatus.COMPLETED -> TaskStatus.TODO
        else -> status
    },
)

/** Runs [block] with a callback and suspends until the callback delivers a value. */
internal suspend fun <T> call(block: suspend ((T) -> Unit) -> Unit): T {
    val deferred = CompletableDeferred<T>()
    // Only the first callback value completes the deferred, and later ones are ignored. If block
    // never calls back, await suspends until the coroutine is cancelled.
    block { deferred.complete(it) }
    return deferred.await()
}


/**
 * ViewModel for task orchestration and state management.
 *
 * Wraps [ITaskNetwork] and exposes state flows. Source-of-truth state ([allTasks],
 * [selectedTask], [total], [hasMore], [searchQuery]) lives in [TaskRepository]
 * and is delegated here.
 *
 * UI collects via:
 * ```kotlin
 * val tasks by viewModel.allTasks.collectAsState()
 * val error by viewModel.error.collectAsState()
 *
 * LaunchedEffect(Unit) { viewModel.retrieve() }
 * ```
 *
 * Infinite scroll is driven by the repository's pagination metadata:
 * ```kotlin
 * val hasMore by viewModel.hasMore.collectAsState()
 *
 * // when the user nears the end of the list:
 * viewModel.loadMore()
 * ```
 *
 * Mutations use the callback (`onResult`) pattern: the closure receives the server `task`
 * object, or `null` on failure. Mutations settle per task in call order ([TaskRepository.inOrder]).
 * Delete reports success via `onResult: (Boolean) -> Unit`.
 *
 * Loading state toggles around the list fetch. Errors surface via [error] and are
 * also returned to the caller as `null`/`false`.
 *
 * The user context (`user_id`) is resolved from the session at the time of each call.
 */
public class TaskViewModel : AppViewModel() {

    /** State owner: list generations, write tickets and the in-order chain. */
    private val repository: TaskRepository = TaskHandler.shared().repository

    // MARK: State

    private val _error: MutableStateFlow<String?> = MutableStateFlow(null)

    /** Last error message, or null when no error is pending. */
    public val error: StateFlow<String?> = _error.asStateFlow()

    private val _uiEffect = MutableSharedFlow<TaskUiEffect>(extraBufferCapacity = 1)

    /** One-off effects for the screen: [TaskUiEffect.NavigateBack] once the task was deleted. */
    public val uiEffect: SharedFlow<TaskUiEffect> = _uiEffect.asSharedFlow()

    // MARK: Initialization

    /**
     * The signed-in user id, injected as a lambda so tests can substitute it.
     * Resolves to `""` when no user is signed in.
     */
    internal var userIdProvider: () -> String = { AuthHandler.shared().userId }

    /**
     * How long a list fetch may wait for a signed-in user before giving up.
     * Internal + mutable so tests don't stall.
     */
    internal var userIdWaitMillis: Long = USER_ID_WAIT_MILLIS

    private val network: ITaskNetwork get() = TaskNetwork.shared()

    /**
     * The current [SeldaroTask] list.
     *
     * Delegates to [TaskRepository.allTasks].
     */
    public val allTasks: StateFlow<ArrayList<SeldaroTask>> get() = repository.allTasks

    /**
     * Single task kept for detail views / editing.
     *
     * Delegates to [TaskRepository.selectedTask].
     */
    public val selectedTask: StateFlow<SeldaroTask?> get() = repository.selectedTask

    /**
     * Free-text keyword of the current list. Null when no keyword was set.
     *
     * Delegates to [TaskRepository.searchQuery].
     */
    public val searchQuery: StateFlow<String?> get() = repository.searchQuery

    /**
     * Total task count matching the current filters across all pages.
     * Use [retrieve] to refresh and [loadMore] to grow.
     *
     * Delegates to [TaskRepository.total].
     */
    public val total: StateFlow<Long> get() = repository.total

    /**
     * Whether more pages exist beyond those already loaded. Drive your
     * "Load More" button / infinite-scroll trigger from this via [loadMore].
     *
     * Delegates to [TaskRepository.hasMore].
     */
    public val hasMore: StateFlow<Boolean> get() = repository.hasMore

    // MARK: Operations

    /** Dismisses the most recent error message. */
    public fun clearError() { _error.value = null }

    /**
     * Fetches tasks for the current user with default filters. Delegates to
     * [retrieve]; results land in [allTasks]. On failure [error] carries a message.
     */
    fun retrieve() = retrieve(TaskFilter())

    /**
     * Loads page 1 of the list described by [filter]; the result lands in [allTasks].
     */
    internal fun retrieve(filter: TaskFilter) {
        // The generation is taken before the coroutine starts, so a later retrieve supersedes this
        // one even if this fetch is still waiting; bindListUser and applyPage refuse a stale
        // generation.
        val generation = repository.beginList(filter)
        // Paired with stopLoading in the finally block, so every early return (no user, superseded
        // list) still ends the loading state.
        startLoading()
        scope.launch {
            try {
                // Wait out a cold session restore: a fetch must never run before the user is known.
                val userId = awaitUserId()
                // No signed-in user is only logged; error is left untouched and the list keeps
                // whatever it held.
                if (userId.isEmpty()) {
                    SeldaroLogger.w(TAG, "retrieve: no signed-in user after ${userIdWaitMillis}ms; list not loaded")
                    return@launch
                }
                // False means a newer retrieve has taken over; leave quietly without touching
                // error.
                if (!repository.bindListUser(generation, userId)) return@launch
                // Personal lists show the cached rows while page 1 loads.
                if (filter.isPersonal) launch { loadFromStorage(generation, userId) }
                // Page 1 replaces the list.
                val response = fetchPage(filter, userId, page = 1)
                val payload = response?.payload
                // Rows are cached before applyPage, so even a page for a superseded list still
                // reaches storage.
                if (payload != null) {
                    // Cache first, so the cache never lags the feed.
                    persist(payload.tasks)
                    // Cancelled / filter-switched mid-flight: applyPage refuses a
                    // stale generation - don't clear an error it didn't write.
                    if (!repository.applyPage(generation, page = 1, payload.tasks, payload.total, pageSize = TASK_PAGE_SIZE)) return@launch
                    // Cleared only once page 1 is applied for the current list.
                    _error.value = null
                    pruneCacheIfComplete(generation, filter, userId)
                } else {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    // Publish only for the current request.
                    if (repository.isCurrentList(generation)) _error.value = "Failed to load tasks"
                }
            } finally {
                stopLoading()
            }
        }
    }

    /**
     * Loads the next page and appends it. Drive this from your "Load More" button
     * or infinite-scroll trigger when [hasMore] is true.
     *
     * No-ops while a page is already in flight. A page that isn't applied is
     * handed back via [TaskRepository.failLoadMore]; the error surfaces via [error].
     */
    fun loadMore() {
        // Null means nothing to load (a page already in flight), so no coroutine is started.
        val ticket = repository.beginLoadMore() ?: return
        scope.launch {
            // Stays false on a null payload, a stale generation, an exception or cancellation;
            // each of these hands the page back in finally.
            var applied = false
            try {
                val response = fetchPage(ticket.filter, ticket.userId, ticket.page)
                val payload = response?.payload
                if (payload != null) {
                    persist(payload.tasks)
                    // pageSize must equal the page size sent in fetchPage (100); otherwise the
                    // repository's paging math disagrees with the server.
                    applied = repository.applyPage(ticket.generation, ticket.page, payload.tasks, payload.total, pageSize = TASK_PAGE_SIZE)
                    if (applied) pruneCacheIfComplete(ticket.generation, ticket.filter, ticket.userId)
                } else {
                    // Publish only for the current list.
                    SeldaroLogger.e(TAG, "loadMore: null response or payload for page ${ticket.page}")
                    if (repository.isCurrentList(ticket.generation)) _error.value = "Failed to load more tasks"
                }
            } finally {
                if (!applied) repository.failLoadMore(ticket)
            }
        }
    }

    /** Stores [task] as the selected task in [selectedTask] (does not replace the list). */
    fun selectTask(task: SeldaroTask) { repository.setSelectedTask(task) }

    /**
     * Creates a new task and invokes [onResult] with the server's `task` object on success,
     * or `null` on failure.
     *
     * Optional [status], [projectId], [businessId] and [parentTaskId] are left empty by default.
     *
     * ```kotlin
     * viewModel.createTask("Plan", "...", due, "HIGH", subtasks) { task ->
     *     task?.let { navigateToDetail(it.id) }
     * }
     * ```
     */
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
        onResult: (SeldaroTask?) -> Unit,
    ) {
        // Pinned before the call; applyCreated refuses the result if the epoch moved meanwhile.
        val epoch = repository.currentEpoch()
        scope.launch {
            // Read once with no waiting, unlike retrieve; "" when no user is signed in.
            val userId = safeUserId()
            val response = call { done ->
                network.create(CreateTaskRequest(title, description, userId = userId, dueDate = dueDate, status = status,
                    priority = priority, subtasks = subtasks, parentTaskId = parentTaskId, projectId = projectId,
                    businessId = businessId), done)
            }
            val task = response?.payload?.task
            if (task != null) {
                // The result is neither cached nor applied when the epoch moved; the caller gets
                // null and error is not set.
                if (!repository.applyCreated(task, epoch)) { onResult(null); return@launch }
                persist(listOf(task))
                onResult(task)
            } else {
                SeldaroLogger.e(TAG, "createTask: null response or payload")
                onResult(null)
            }
        }
    }

    /** View setter: change a task's [status]. On failure [error] carries a message. */
    fun setStatus(
        taskId: String,
        status: TaskStatus,
    ) {
        // No callback here; only error reports failure.
        write(taskId, failure = "Failed to update task status", select = true) {
            call { done -> network.update(UpdateTaskRequest(taskId = taskId, status = status.value), done) }
        }
    }

    /**
     * Edits an existing task and invokes [onResult] with the server's `task` on success,
     * or `null` on failure.
     */
    fun editTask(
        taskId: String,
        title: String,
        description: String,
        dueDate: String,
        priority: String,
        onResult: (SeldaroTask?) -> Unit,
    ) {
        // failure = null: a failed edit sets no error and is reported only through onResult(null).
        write(taskId, failure = null, select = true, onResult = onResult) {
            call { done ->
                network.update(UpdateTaskRequest(taskId, title = title, description = description, dueDate = dueDate, priority = priority), done)
            }
        }
    }

    /**
     * Partial edit. Empty values leave a field unchanged; to clear a field, name it in [clear].
     * The write is refused locally when [taskId] is blank, [clear] names a field outside
     * `CLEARABLE_FIELDS`, or a field is both given a value and cleared.
     */
    fun update(
        taskId: String,
        title: String = "",
        description: String = "",
        dueDate: String = "",
        startDate: String = "",
        priority: String = "",
        status: String = "",
        progress: Int? = null,
        assignedTo: String = "",
        projectId: String = "",
        parentTaskId: String = "",
        businessId: String = "",
        clear: Set<String> = emptySet(),
        onResult: (SeldaroTask?) -> Unit = {},
    ) {
        // Only these fields are checked for set-and-cleared conflicts; a blank value counts as not
        // set.
        val set = mapOf(
            "description" to description,
            "dueDate" to dueDate,
            "startDate" to startDate,
            "assignedTo" to assignedTo,
            "projectId" to projectId,
            "parentTaskId" to parentTaskId,
        )
        val unknown = clear - CLEARABLE_FIELDS
        val conflicting = clear.filter { set[it]?.isNotBlank() == true }
        // Refused before beginWrite, so there is no optimistic change or ticket to roll back.
        if (taskId.isBlank() || unknown.isNotEmpty() || conflicting.isNotEmpty()) {
            SeldaroLogger.w(TAG, "update: refused locally (unknown clear=$unknown, set and cleared=$conflicting)")
            _error.value = "Failed to update task"
            onResult(null)
            return
        }
        // clear is sorted so the request's list order does not depend on the set's iteration
        // order.
        val request = UpdateTaskRequest(
            taskId, status, title, description, dueDate, priority, progress,
            parentTaskId = parentTaskId,
            projectId = projectId,
            businessId = businessId,
            clear = clear.sorted(),
            startDate = startDate,
            assignedTo = assignedTo,
        )
        write(taskId, failure = "Failed to update task", select = true, onResult = onResult) {
            call { done -> network.update(request, done) }
        }
    }

    /** Marks the task at [taskId] completed. */
    fun markCompleted(taskId: String, onResult: (SeldaroTask?) -> Unit = {}) {
        write(taskId, failure = "Failed to mark task completed", select = true, onResult = onResult) {
            call { done -> network.update(UpdateTaskRequest(taskId, status = TaskStatus.COMPLETED.value), done) }
        }
    }

    /** Deletes the task [id]; [onResult] receives whether it was deleted. */
    fun delete(id: String, onResult: (Boolean) -> Unit = {}) {
        // No optimistic change: the row leaves the list only when the server answers.
        val ticket = repository.beginWrite(id, null)
        // UNDISPATCHED runs this block on the caller's thread up to its first suspension, so
        // successive calls reach inOrder in the order they were made.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            var settled = false
            try {
                repository.inOrder(ticket) {
                    // Only hit the network while this write is still the current one.
                    val response = if (repository.isCurrent(ticket)) call<TaskResponse?> { done -> network.delete(id, done) } else null
                    settled = true
                    // Any non-null response counts as deleted; the payload is not inspected.
                    if (response != null) {
                        repository.applyDeleted(id)
                        dropFromCache(id)
                        _uiEffect.tryEmit(TaskUiEffect.NavigateBack)
                    } else {
                        repository.failWrite(ticket)
                        SeldaroLogger.e(TAG, "delete: null response for id=$id")
                        // Shown only if no newer data set has replaced this one.
                        if (repository.isCurrent(ticket)) _error.value = "Failed to delete task"
                    }
                    onResult(response != null)
                }
            } finally {
                // Also covers exceptions and cancellation, so a ticket is never left open.
                if (!settled) repository.failWrite(ticket)
            }
        }
    }

    /** Flips [subtask]'s completed flag. */
    fun toggleSubtask(taskId: String, subtask: SubTask, onResult: (SeldaroTask?) -> Unit = {}) {
        // Derived from the tapped copy and sent as an explicit value rather than a flip of
        // whatever the server holds.
        val targetCompleted = !subtask.isCompleted
        if (subtask.id.isNotBlank()) {
            val subtaskId = subtask.id
            write(
                taskId,
                failure = "Failed to update subtask",
                optimistic = { task -> task.mapSubtask(subtaskId) { it.completed(targetCompleted) } },
                onResult = onResult,
            ) {
                call { done ->
                    network.updateSubtask(UpdateSubtaskRequest(taskId = taskId, subtaskId = subtaskId, completed = targetCompleted), done)
                }
            }
            return
        }
        // The legacy path sends a whole subtask list built from this snapshot, so the task must
        // already be in the list.
        val base = repository.findTask(taskId)
        if (base == null) {
            SeldaroLogger.e(TAG, "toggleSubtask: task $taskId not loaded; legacy subtask cannot be addressed")
            _error.value = "Failed to update subtask"
            onResult(null)
            return
        }
        // Legacy subtasks have no id: the first match by title/completed is toggled and gets a minted id.
        val mintedId = newSubtaskId()
        val toggle: (SeldaroTask) -> SeldaroTask = { task ->
            var matched = false
            task.withSubtasks(task.subtasks.map { existing ->
                if (!matched && subtaskMatches(existing, subtask)) {
                    matched = true
                    existing.copy(id = existing.id.ifBlank { mintedId }).completed(targetCompleted)
                } else {
                    existing
                }
            })
        }
        write(taskId, failure = "Failed to update subtask", optimistic = toggle, onResult = onResult) { confirmed ->
            // The confirmed copy wins over the snapshot, so the toggle lands on the server's subtasks.
            call { done -> network.update(UpdateTaskRequest(taskId = taskId, subtasks = toggle(confirmed ?: base).subtasks), done) }
        }
    }

    /** Appends a subtask titled [title] (trimmed); blank titles are ignored. */
    fun addSubtask(taskId: String, title: String, onResult: (SeldaroTask?) -> Unit = {}) {
        // Blank titles return silently: no error and onResult is not called.
        if (title.isBlank()) return
        // The id is minted on the client so the optimistic row and the request refer to the same
        // subtask.
        val subtask = SubTask(newSubtaskId(), title.trim())
        write(
            taskId,
            failure = "Failed to add subtask",
            optimistic = { task -> task.withSubtasks(task.subtasks + subtask) },
            onResult = onResult,
        ) {
            call { done -> network.addSubtask(AddSubtaskRequest(taskId, subtask), done) }
        }
    }

    /** Renames the subtask [subtaskId] to [title] (trimmed). */
    fun renameSubtask(taskId: String, subtaskId: String, title: String, onResult: (SeldaroTask?) -> Unit = {}) {
        val newTitle = title.trim()
        if (newTitle.isEmpty() || subtaskId.isBlank()) {
            _error.value = "Failed to rename subtask"
            onResult(null)
            return
        }
        write(
            taskId,
            failure = "Failed to rename subtask",
            optimistic = { task -> task.mapSubtask(subtaskId) { it.copy(title = newTitle) } },
            onResult = onResult,
        ) {
            call { done ->
                network.updateSubtask(UpdateSubtaskRequest(taskId = taskId, subtaskId = subtaskId, title = newTitle), done)
            }
        }
    }

    /** Removes the subtask [subtaskId]. */
    fun deleteSubtask(taskId: String, subtaskId: String, onResult: (SeldaroTask?) -> Unit = {}) {
        if (subtaskId.isBlank()) {
            _error.value = "Failed to delete subtask"
            onResult(null)
            return
        }
        write(
            taskId,
            failure = "Failed to delete subtask",
            optimistic = { task -> task.withSubtasks(task.subtasks.filterNot { it.id == subtaskId }) },
            onResult = onResult,
        ) {
            call { done -> network.deleteSubtask(DeleteSubtaskRequest(taskId, subtaskId), done) }
        }
    }

    /** A client subtask id: "SUBTASK-<epochMillis>-<8 hex chars>". */
    @OptIn(ExperimentalTime::class, ExperimentalUuidApi::class)
    internal fun newSubtaskId(): String {
        val ms = Clock.System.now().toEpochMilliseconds()
        val suffix = try {
            // Dashes removed, first 8 hex characters kept, giving e.g. "SUBTASK-<ms>-1a2b3c4d".
            Uuid.random().toString().replace("-", "").take(8)
        } catch (e: Throwable) {
            SeldaroLogger.w(TAG, "newSubtaskId: Uuid.random() failed (${e.message}); using PRNG fallback")
            // nextInt may be negative, so it goes through toUInt: -1 gives "ffffffff"; 255 gives
            // "ff", padded to "000000ff".
            Random.nextInt().toUInt().toString(16).padStart(8, '0').take(8)
        }
        return "SUBTASK-$ms-$suffix"
    }

    /** Matches by id, or by title + completed when both subtasks lack an id. */
    internal fun subtaskMatches(existing: SubTask, tapped: SubTask): Boolean =
        if (existing.id.isBlank() && tapped.id.isBlank()) {
            // Used only when neither side has an id; title and completed state are then the only
            // identity.
            existing.title == tapped.title && existing.isCompleted == tapped.isCompleted
        } else {
            // If just one side has an id, the ids differ and nothing matches.
            existing.id == tapped.id
        }

    /**
     * Applies [optimistic] locally, then runs [send] in per-task order. A write that
     * doesn't settle is rolled back via [TaskRepository.failWrite].
     */
    private fun write(
        taskId: String,
        failure: String?,
        optimistic: ((SeldaroTask) -> SeldaroTask)? = null,
        select: Boolean = false,
        onResult: (SeldaroTask?) -> Unit = {},
        send: suspend (SeldaroTask?) -> TaskResponse?,
    ) {
        // beginWrite applies the optimistic change synchronously, before the coroutine starts, so
        // the list updates at once.
        val ticket = repository.beginWrite(taskId, optimistic)
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            var settled = false
            try {
                repository.inOrder(ticket) {
                    // A ticket that is no longer current skips the server exchange; send gets the
                    // last confirmed copy.
                    val response = if (repository.isCurrent(ticket)) send(repository.confirmedFor(ticket)) else null
                    val task = response?.payload?.task
                    // A server task that completeWrite refuses is treated as a failure: the caller
                    // gets null and the ticket is rolled back.
                    if (task != null && repository.completeWrite(ticket, task, select) != null) {
                        settled = true
                        persist(listOf(task))
                        onResult(task)
                    } else {
                        // Rolled back before the caller hears of the failure.
                        repository.failWrite(ticket)
                        settled = true
                        if (task == null) SeldaroLogger.e(TAG, "write failed for taskId=$taskId")
                        // Only a missing task on a still-current ticket surfaces the error.
                        if (failure != null && task == null && repository.isCurrent(ticket)) _error.value = failure
                        onResult(null)
                    }
                }
            } finally {
                // Reached on every unsettled path, including exceptions thrown by send and
                // cancellation.
                if (!settled) repository.failWrite(ticket)
            }
        }
    }

    /**
     * Page size 100 here must stay equal to the pageSize passed to applyPage.
     */
    private suspend fun fetchPage(filter: TaskFilter, userId: String, page: Int): TaskListResponse? =
        call { done ->
            network.retrieve(
                RetrieveTaskRequest(
                    userId,
                    filter.statusCsv,
                    filter.parentTaskId,
                    filter.projectId,
                    filter.businessId,
                    page,
                    TASK_PAGE_SIZE,
                    filter.wireScope,
                ),
                done,
            )
        }

    /** The signed-in user id, polling up to [userIdWaitMillis]; `""` when none appears. */
    private suspend fun awaitUserId(): String {
        // Fast path: a known user skips the timeout and the polling.
        safeUserId().takeIf { it.isNotEmpty() }?.let { return it }
        // Polls every 50 ms; with the default 5000 ms that is about 100 reads before timing out to
        // "".
        return withTimeoutOrNull(userIdWaitMillis) {
            var userId = safeUserId()
            while (userId.isEmpty()) {
                delay(USER_ID_POLL_MILLIS)
                userId = safeUserId()
            }
            userId
        } ?: ""
    }

    private fun safeUserId(): String = try {
        userIdProvider()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SeldaroLogger.w(TAG, "userId unavailable: ${e.message}")
        ""
    }

    private suspend fun loadFromStorage(generation: Long, userId: String) {
        val rows = try {
            TaskDatabaseTable().retrieveSuspend(userId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.w(TAG, "loadFromStorage: cache read failed: ${e.message}")
            return
        }
        repository.applyCachedRows(generation, rows)
    }

    private suspend fun persist(tasks: List<SeldaroTask>) {
        // An empty page skips the storage write entirely.
        if (tasks.isEmpty()) return
        try {
            TaskDatabaseTable().insertAllSuspend(tasks)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.w(TAG, "persist: ${tasks.size} task(s) not cached: ${e.message}")
        }
    }

    private suspend fun dropFromCache(taskId: String) {
        try {
            TaskDatabaseTable().deleteSuspend(taskId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.w(TAG, "dropFromCache: taskId=$taskId not removed: ${e.message}")
        }
    }

    /** Once the whole default list is loaded, drops cached rows the list no longer contains. */
    private suspend fun pruneCacheIfComplete(generation: Long, filter: TaskFilter, userId: String) {
        // Pruning needs the full default list: with a filter, unloaded pages or a superseded
        // generation, the listed ids are partial and valid cached rows would be dropped.
        if (!filter.isDefault || hasMore.value || !repository.isCurrentList(generation)) return
        // Snapshot of the ids loaded now; rows added to the list later are not considered.
        val listed = allTasks.value.mapTo(HashSet<String>()) { it.id }
        val cached = try {
            TaskDatabaseTable().retrieveSuspend(userId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.w(TAG, "pruneCache: cache read failed: ${e.message}")
            return
        }
        // Each row is dropped separately; a failed drop is logged and the rest continue.
        cached.filter { it.id !in listed }.forEach { dropFromCache(it.id) }
    }
}
