package com.seldaro.communication.task.repository

import com.seldaro.communication.task.viewModel.TaskFilter
import com.seldaro.core.feature.task.model.SeldaroTask
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Newest first: `created_at` descending with id as the deterministic tie-break. */
private val NEWEST_FIRST = compareByDescending<SeldaroTask> { it.createdAt }
    .thenByDescending { it.id }

/**
 * In-memory store of task state.
 *
 * Reads and writes cannot clobber each other: pending writes are re-applied
 * over every fetched row until the server confirms them ([completeWrite]),
 * and failed writes are dropped ([failWrite]).
 *
 * ### Generation token
 *
 * Each list identity gets a monotonically increasing generation
 * ([beginList]). Page results ([applyPage]) carry that tag; a result from an
 * older generation is dropped instead of applied. This is what stops a slow
 * response from filter A landing on top of results from filter B.
 */
class TaskRepository : ITaskRepository {

    /** Serialises all state mutations. */
    private val lock = Any()

    /** Snapshot store of every task tracked in the current session. */
    private val _allTasksState = MutableStateFlow<ArrayList<SeldaroTask>>(ArrayList())
    override val allTasks: StateFlow<ArrayList<SeldaroTask>> = _allTasksState
    internal suspend fun emitAllTasks(value: ArrayList<SeldaroTask>) = _allTasksState.emit(value)
    internal suspend fun removeTask(id: String) {
        _allTasksState.update { list -> ArrayList(list.filterNot { it.id == id }) }
    }

    private val _selectedTaskState = MutableStateFlow<SeldaroTask?>(null)
    override val selectedTask: StateFlow<SeldaroTask?> = _selectedTaskState
    internal fun setSelectedTask(value: SeldaroTask?) { _selectedTaskState.value = value }

    private val _searchQueryState = MutableStateFlow("")
    override val searchQuery: StateFlow<String> = _searchQueryState

    // ── Paging state ───────────────────────────────────────────────────────
    //
    // `epoch` changes only on reset — older mutation responses for the
    // superseded data set are dropped. `listGeneration` changes on every new
    // list identity and on reset — older LIST responses are dropped.

    private var epoch = 0L
    private var listGeneration = 0L
    private var cursor: ListCursor? = null
    private val _total = MutableStateFlow(0L)
    internal val total: StateFlow<Long> = _total
    private val _hasMore = MutableStateFlow(false)
    internal val hasMore: StateFlow<Boolean> = _hasMore

    private class ListCursor(
        val generation: Long,
        val filter: TaskFilter,
    ) {
        var userId = ""
        var nextPage = 1
        var networkApplied = false
        var loadingMore = false
        var hasMore = false
        /** Ids returned by this listing (overlap guard). */
        val fetchedIds = HashSet<String>()
    }

    /**
     * A write the server has not confirmed yet. [_allTasksState] is a
     * read-model, not the server's truth: a list re-read can land between two
     * writes and carry a row that still reflects only some of them. Each write
     * is therefore remembered and re-applied over any incoming row, until the
     * write itself is confirmed.
     */
    private class PendingWrite(
        val id: Long,
        val apply: (SeldaroTask) -> SeldaroTask,
    )

    /** The server's last-confirmed copy of each row mid-write. */
    private val confirmed = HashMap<String, SeldaroTask>()
    /** Unconfirmed writes, oldest first, keyed by task id. */
    private val pending = HashMap<String, MutableList<PendingWrite>>()
    /** Completion latches that order writes to the same task id. */
    private val writeTails = HashMap<String, Job>()

    private var nextWriteId = 0L

    override fun reset() {
        synchronized(lock) {
            // Advance listGeneration + epoch and forget the cursor entirely.
            epoch++
            listGeneration++
            cursor = null
            confirmed.clear()
            pending.clear()
            // In-flight inOrder calls still complete their own latches. Their tail removal then
            // finds nothing to remove.
            writeTails.clear()
            _allTasksState.value = ArrayList()
            _selectedTaskState.value = null
            _searchQueryState.value = ""
            _total.value = 0
            _hasMore.value = false
        }
    }

    // ── List identity ──────────────────────────────────────────────

    /**
     * Starts a new list identity; returns its generation token. A changed
     * filter is a NEW data set, so the previous identity's rows are not shown
     * as interim state — a same-filter refetch keeps its rows until page 1
     * replaces them.
     */
    internal fun beginList(filter: TaskFilter): Long = synchronized(lock) {
        val previous = cursor
        // Bumped before the new cursor exists, so any result tagged with an older generation now
        // fails the generation check.
        listGeneration++
        cursor = ListCursor(generation = listGeneration, filter = filter)
        // The same filter keeps its old rows until page 1 replaces them. A changed filter clears
        // rows, total and hasMore at once.
        if (previous != null && !previous.filter.sameListAs(filter)) {
            _allTasksState.value = ArrayList()
            _total.value = 0
            _hasMore.value = false
        }
        listGeneration
    }

    /** Binds the resolved user id to the list identity [generation]. */
    internal fun bindListUser(generation: Long, userId: String): Boolean =
        synchronized(lock) {
            val current = cursor ?: return@synchronized false
            // A user id resolved for a superseded identity is ignored.
            if (current.generation != generation) return@synchronized false
            current.userId = userId
            true
        }

    /** True when [generation] is still the newest list identity. */
    internal fun isCurrentList(generation: Long): Boolean =
        synchronized(lock) { cursor?.generation == generation }

    /**
     * Offline-first warm-up: applies CACHED rows for the identity's filter
     * until network data arrives. No-ops once network data has been applied
     * or once any row is shown. Cached rows enter the data set like any other
     * source.
     */
    internal fun applyCachedRows(generation: Long, rows: List<SeldaroTask>): Boolean =
        synchronized(lock) {
            val current = cursor ?: return@synchronized false
            // Cache is only a warm-up. It is ignored once network data landed or anything is
            // shown.
            if (
                current.generation != generation ||
                current.networkApplied ||
                _allTasksState.value.isNotEmpty()
            ) return@synchronized false
            val visible = rows
                .filter { current.filter.matches(it, current.userId) }
                .sortedWith(NEWEST_FIRST)
                .map { overlayPendingLocked(it) }
            // An empty cached result changes nothing and reports false.
            if (visible.isEmpty()) return@synchronized false
            _allTasksState.value = ArrayList(visible)
            true
        }

    // ── Fetch results ──────────────────────────────────────────────

    /**
     * Applies one page of network data:
     *  * only when [generation] is still the newest list identity (loadMore
     *    rides the identity's own generation, captured before its await);
     *  * page 1 REPLACES this source's rows; page >1 APPENDS;
     *  * rows already fetched in this identity are dropped (offset paging can
     *    move items between pages); rows with empty ids are always kept;
     *  * rows are filter-verified;
     *  * pending optimistic writes are re-applied over every row;
     *  * the cursor advances and terminality uses accepted data.
     */
    internal fun applyPage(
        generation: Long,
        page: Int,
        rows: List<SeldaroTask>,
        serverTotal: Long,
        pageSize: Int,
    ): Boolean = synchronized(lock) {
        val current = cursor ?: return@synchronized false
        if (current.generation != generation) return@synchronized false
        // A page-1 fetch starts the overlap guard afresh, so a same-filter refetch can accept the
        // same ids again.
        if (page <= 1) current.fetchedIds.clear()
        // HashSet.add returns false for an id already fetched in this identity, so repeats are
        // dropped. Rows with empty ids cannot be tracked and always pass. Ids are recorded before
        // the filter check, so rows hidden by the filter still count toward fetchedIds.
        val fresh = rows.filter { it.id.isEmpty() || current.fetchedIds.add(it.id) }
        val visible = fresh
            .filter { current.filter.matches(it, current.userId) }
            .map { overlayPendingLocked(it) }
        val combined = if (page <= 1) {
            visible
        } else {
            val seen = _allTasksState.value.map { it.id }.toHashSet()
            // A second check against what is already shown, because cached rows and applyCreated
            // rows can be listed without arriving through a page.
            _allTasksState.value + visible.filterNot { it.id.isNotEmpty() && it.id in seen }
        }
        _allTasksState.value = ArrayList(combined)
        current.networkApplied = true
        current.loadingMore = false
        current.nextPage = page + 1
        // A later page that carries nothing new ends the listing; otherwise
        // the server total decides, or a short page when no total is known.
        current.hasMore = when {
            // A later page made only of already-seen ids ends the listing even if the total says
            // otherwise. Without this, shifting offsets could keep claiming pages forever.
            page > 1 && fresh.isEmpty() -> false
            // Counts every distinct id seen, including filtered-out rows and tasks added by
            // applyCreated. With serverTotal 45 and pages of 20, hasMore stays true after page 2
            // (40 < 45) and turns false after page 3 (45).
            serverTotal > 0 -> current.fetchedIds.size < serverTotal
            else -> rows.size >= pageSize
        }
        _hasMore.value = current.hasMore
        // The total never drops below what is shown. If the server reports 0 while 35 rows are
        // listed, the total is 35.
        _total.value = maxOf(serverTotal, combined.size.toLong())
        true
    }

    // ── Load more ──────────────────────────────────────────────────

    /**
     * Claims the next page for the current identity, or null when loadMore
     * is not applicable (identity not yet network-applied, exhausted, or a
     * page already in flight). The ticket carries the identity generation,
     * which rides every call of this page.
     */
    internal fun beginLoadMore(): LoadMoreTicket? = synchronized(lock) {
        val current = cursor ?: return@synchronized null
        if (
            !current.networkApplied ||
            !current.hasMore ||
            current.loadingMore
        ) return@synchronized null
        // Blocks a second claim until applyPage or failLoadMore releases it.
        current.loadingMore = true
        // The ticket pins the generation. After a later beginList, its page is dropped by
        // applyPage.
        LoadMoreTicket(current.generation, current.filter, current.userId, current.nextPage)
    }

    /** Releases a claimed loadMore that failed BEFORE reaching commit. */
    internal fun failLoadMore(ticket: LoadMoreTicket) {
        synchronized(lock) {
            val current = cursor ?: return
            // A newer cursor starts with loadingMore false, so only a ticket of the current
            // identity releases the flag.
            if (current.generation == ticket.generation) current.loadingMore = false
        }
    }

    // ── Mutations ──────────────────────────────────────────────────

    /** The data set generation a mutation should capture before its await. */
    internal fun currentEpoch(): Long = synchronized(lock) { epoch }

    /**
     * Applies a server-CREATED task at list top and bumps the total, instead
     * of a full refetch. Dropped when the data set changed mid-await
     * ([sentInEpoch] != current epoch) — the new task was not part of that
     * data set.
     */
    internal fun applyCreated(task: SeldaroTask, sentInEpoch: Long): Boolean = synchronized(lock) {
        // The epoch changes only on reset, so a create sent before a reset is dropped.
        if (sentInEpoch != epoch) return@synchronized false
        // A task the open filter excludes must not be shown or counted.
        val current = cursor
        if (current != null && !current.filter.matches(task, current.userId)) {
            // Returns true: the create is accepted, but it is neither listed nor counted.
            return@synchronized true
        }
        val shown = _allTasksState.value
        // Already shown (for example, from a page that landed first), so the row is replaced and
        // the total is not bumped again.
        if (shown.any { it.id == task.id }) {
            _allTasksState.value = ArrayList(shown.map { if (it.id == task.id) task else it })
        } else {
            _allTasksState.value = ArrayList(listOf(task) + shown)
            // Recorded so a later page does not list the new task twice.
            if (task.id.isNotEmpty()) current?.fetchedIds?.add(task.id)
            _total.value = _total.value + 1
        }
        true
    }

    /**
     * Removes a deleted task from the data set and decrements the total.
     * Drops the pending overlay + confirmed baseline so stale edits can't
     * resurrect the row.
     */
    internal fun applyDeleted(taskId: String) = synchronized(lock) {
        // Clearing the overlay first means a later page row for this id is not rebuilt from stale
        // edits.
        pending.remove(taskId)
        confirmed.remove(taskId)
        val shown = _allTasksState.value
        if (shown.any { it.id == taskId }) {
            _allTasksState.value = ArrayList(shown.filterNot { it.id == taskId })
            // Clamped so repeated deletes cannot push the total below zero.
            _total.value = (_total.value - 1).coerceAtLeast(0)
        }
        if (_selectedTaskState.value?.id == taskId) _selectedTaskState.value = null
    }

    /** Returns the newest known copy of [taskId], or null. */
    internal fun findTask(taskId: String): SeldaroTask? = synchronized(lock) { shownLocked(taskId) }

    /**
     * Claims a write against [taskId]. [optimistic] is folded over the
     * confirmed copy and shown immediately; pass null to skip the preview (the
     * write still registers, so it is ordered after earlier writes and
     * re-applied over later ones).
     */
    internal fun beginWrite(
        taskId: String,
        optimistic: ((SeldaroTask) -> SeldaroTask)?,
    ): WriteTicket = synchronized(lock) {
        // The baseline is captured only by the first write while a task is busy. Later writes fold
        // over that same baseline. A task that is not shown gets no baseline, so there is no
        // preview.
        if (taskId !in confirmed) shownLocked(taskId)?.let { confirmed[taskId] = it }
        // Null still registers an identity write, so ordering and the overlay over incoming rows
        // both work.
        val write = PendingWrite(++nextWriteId, optimistic ?: { it })
        pending.getOrPut(taskId) { mutableListOf() } += write
        if (optimistic != null) foldLocked(taskId)?.let { publishLocked(it, select = false) }
        val done = Job()
        // put returns the previous tail. This write waits on it in inOrder, which chains writes to
        // one task id.
        val previous = writeTails.put(taskId, done)
        WriteTicket(taskId, epoch, write.id, previous, done)
    }

    /**
     * The server's last-confirmed copy to roll back to. Valid only for the
     * write's own data set — across a [reset] the confirmed baseline belongs
     * to a session that no longer exists.
     */
    internal fun confirmedFor(ticket: WriteTicket): SeldaroTask? = synchronized(lock) {
        // After reset the baseline belongs to a discarded session, so no rollback target is given.
        if (ticket.epoch != epoch) null else confirmed[ticket.taskId]
    }

    /** True while the ticket's data set is still current. */
    internal fun isCurrent(ticket: WriteTicket): Boolean = synchronized(lock) { ticket.epoch == epoch }

    /**
     * Records a CONFIRMED server copy and shows it with any later writes still
     * in flight re-applied over it. Returns the row that is now shown.
     */
    internal fun completeWrite(
        ticket: WriteTicket,
        serverTask: SeldaroTask,
        select: Boolean,
    ): SeldaroTask? = synchronized(lock) {
        if (ticket.epoch != epoch) return@synchronized null
        removePendingLocked(ticket)
        confirmed[ticket.taskId] = serverTask

        val shown = foldLocked(ticket.taskId) ?: serverTask
        // Must run after foldLocked, because clearing drops the confirmed baseline that the fold
        // reads.
        clearIfIdleLocked(ticket.taskId)
        publishLocked(shown, select)
        shown
    }

    /** Drops a failed write; later writes still in flight are re-applied. */
    internal fun failWrite(ticket: WriteTicket) {
        synchronized(lock) {
            if (ticket.epoch != epoch) return
            // False means the write was already removed, so nothing is republished.
            if (!removePendingLocked(ticket)) return

            val shown = foldLocked(ticket.taskId)
            clearIfIdleLocked(ticket.taskId)
            shown?.let { publishLocked(it, select = false) }
        }
    }

    /**
     * Runs [block] only after the previous write to the same task id finishes.
     */
    internal suspend fun <T> inOrder(ticket: WriteTicket, block: suspend () -> T): T =
        try {
            // The finally block completes done even if block throws or is cancelled. Without it,
            // the next write to this id would wait forever.
            ticket.previous?.join()
            block()
        } finally {
            ticket.done.complete()
            synchronized(lock) {
                // A later beginWrite may already have replaced the tail, so only our own latch is
                // removed.
                if (writeTails[ticket.taskId] === ticket.done) writeTails.remove(ticket.taskId)
            }
        }

    /** Resolves the newest known copy of [taskId]. Caller holds the lock. */
    private fun shownLocked(taskId: String): SeldaroTask? =
        _selectedTaskState.value?.takeIf { it.id == taskId }
            ?: _allTasksState.value.firstOrNull { it.id == taskId }

    /** [confirmed] with every pending write applied, oldest first. */
    private fun foldLocked(taskId: String): SeldaroTask? {
        val base = confirmed[taskId] ?: return null
        // Writes apply oldest first. With writes A then B, the result is B(A(confirmed)).
        return pending[taskId].orEmpty().fold(base) { task, write -> write.apply(task) }
    }

    /**
     * Re-applies every still-pending write over an incoming row.
     * Caller holds the lock.
     */
    private fun overlayPendingLocked(row: SeldaroTask): SeldaroTask =
        pending[row.id].orEmpty().fold(row) { task, write -> write.apply(task) }

    /** Unregisters [ticket]'s own write. Caller holds the lock. */
    private fun removePendingLocked(ticket: WriteTicket): Boolean =
        pending[ticket.taskId]?.removeAll { it.id == ticket.writeId } ?: false

    /** Forgets the baseline once no write is left for the task. */
    private fun clearIfIdleLocked(taskId: String) {
        // Once idle, the baseline is forgotten, so the next write captures the then-shown row.
        if (pending[taskId].isNullOrEmpty()) {
            pending.remove(taskId)
            confirmed.remove(taskId)
        }
    }

    private fun publishLocked(task: SeldaroTask, select: Boolean) {
        val shown = _allTasksState.value
        if (shown.any { it.id == task.id }) {
            // An edit that moved the row OUT of the open filter must not
            // leave it listed or counted.
            val current = cursor
            // An edit that takes the row out of the open filter removes it and lowers the total.
            if (current != null && !current.filter.matches(task, current.userId)) {
                _allTasksState.value = ArrayList(shown.filterNot { it.id == task.id })
                _total.value = (_total.value - 1).coerceAtLeast(0)
            } else {
                _allTasksState.value = ArrayList(shown.map { if (it.id == task.id) task else it })
            }
        }
        val selected = _selectedTaskState.value
        // select only fills an empty selection. A different selected task is never replaced.
        if (selected?.id == task.id || (select && selected == null)) {
            _selectedTaskState.value = task
        }
    }
}
