/*
 * Exercises TaskViewModel against the stub server: paging up to the server's total, filtering by
 * status and scope, the order of writes to one task, and rollback of failed writes. It also covers
 * the local task table used as a cache, and which fields an update may set or clear. Each test
 * signs in a fresh random user, seeds tasks with seedTask, then drives the view model and polls
 * its state flows. The view model is cleared after each test.
 */
package com.seldaro.communication.task

import com.seldaro.communication.task.handler.TaskHandler
import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.communication.task.viewModel.TaskFilter
import com.seldaro.communication.task.viewModel.TaskViewModel
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.core.feature.task.network.UpdateTaskRequest
import com.seldaro.storage.table.task.TaskDatabaseTable
import com.seldaro.testing.TestBackend
import com.seldaro.testing.asUser
import com.seldaro.testing.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class TaskRulesTest {
    /**
     * A new id per test keeps earlier tests' tasks out of both the server lists and the local
     * table.
     */
    private val user = "bea-${UUID.randomUUID()}"

    @get:Rule val backend = TestBackend(user)
    /**
     * One view model per test instance, released by onCleared in stop.
     */
    private val vm = TaskViewModel()

    @After
    fun stop() = vm.onCleared()

    /**
     * Titles in the order the view model lists them.
     */
    private fun titles() = vm.allTasks.value.map { it.title }

    @Test
    fun pagesLoadUntilTheServerTotal() {
        // 101 tasks is one more than the first page of 100 the test waits for.
        repeat(101) { seedTask("t$it") }
        vm.retrieve()
        waitFor("page 1") { vm.allTasks.value.size == 100 }
        // total reports the server's 101 while only 100 are loaded, so hasMore is true.
        assertEquals(listOf(101L, true), listOf(vm.total.value, vm.hasMore.value))
        // Lists run newest first: t100, created last, heads page one, and t0 ends page two.
        assertEquals("t100", titles().first())
        vm.loadMore()
        waitFor("page 2") { vm.allTasks.value.size == 101 }
        // With 101 of 101 loaded, hasMore turns false.
        assertFalse(vm.hasMore.value)
        assertEquals("t0", titles().last())
    }

    @Test
    fun filtersPickStatusesAndScope() {
        seedTask("mine")
        seedTask("done", status = "COMPLETED")
        // Another user creates "theirs" and assigns it to this test's user, making it assigned but
        // not owned.
        asUser("other-$user") {
            val theirs = seedTask("theirs")
            runBlocking { TaskNetwork.shared().updateAsync(UpdateTaskRequest(theirs.id, assignedTo = user)).getOrThrow() }
        }
        // Expected lists are newest first, so "theirs", created last, leads the unfiltered list.
        for ((filter, expected) in listOf(
            TaskFilter(statuses = listOf(TaskStatus.COMPLETED)) to listOf("done"),
            TaskFilter(scope = "ASSIGNED") to listOf("theirs"),
            TaskFilter(scope = "OWNED") to listOf("done", "mine"),
            TaskFilter() to listOf("theirs", "done", "mine"),
        )) {
            // Each retrieve replaces the list; waitFor compares the exact order, not only the
            // members.
            vm.retrieve(filter)
            waitFor("$filter") { titles() == expected }
        }
    }

    @Test
    fun writesToOneTaskSettleInCallOrder() {
        val task = seedTask("chores")
        vm.retrieve()
        waitFor("list") { titles() == listOf("chores") }
        val settled = CopyOnWriteArrayList<SeldaroTask?>()
        // Each callback receives the task the write returned, or null on failure, in the order the
        // writes settle.
        vm.addSubtask(task.id, "sweep") { settled += it }
        // The new subtask shows before the server has it; renaming it must wait for its add.
        val added = vm.allTasks.value.single().subtasks.single()
        // Uses the id of the subtask shown before the add settles, so the rename is only sent
        // after the add completes.
        vm.renameSubtask(task.id, added.id, "mop") { settled += it }
        waitFor("both writes") { settled.size == 2 }
        // The first result shows the add ("sweep"), the second the rename ("mop").
        assertEquals(listOf(listOf("sweep"), listOf("mop")), settled.map { result -> result!!.subtasks.map { it.title } })
        // The server and the view model end with the same single subtask.
        assertEquals(listOf("mop"), serverTasks(user).single().subtasks.map { it.title })
        assertEquals(listOf("mop"), vm.allTasks.value.single().subtasks.map { it.title })
    }

    @Test
    fun failedWritesRollBackAndReportAnError() {
        // Seeds one subtask with id "s1" titled "old", so the rename targets a known id.
        val task = seedTask("gone", subtasks = listOf(SubTask("s1", "old")))
        // Selecting the task makes selectedTask show the optimistic change and its rollback.
        vm.selectTask(task)
        // Deleting the task on the server makes every later write to it fail.
        runBlocking { TaskNetwork.shared().deleteAsync(task.id).getOrThrow() }
        val results = CopyOnWriteArrayList<Any?>()
        vm.renameSubtask(task.id, "s1", "new") { results += it }
        // The new title shows at once, before the server answers.
        assertEquals("new", vm.selectedTask.value!!.subtasks.single().title)
        waitFor("rename answered") { results.size == 1 }
        // On failure the title returns to "old" and error holds the rename message.
        assertEquals(listOf("old", "Failed to rename subtask"), listOf(vm.selectedTask.value!!.subtasks.single().title, vm.error.value))
        vm.delete(task.id) { results += it }
        waitFor("delete answered") { results.size == 2 }
        // A failed rename passes null; a failed delete passes false.
        assertEquals(listOf(null, false), results)
        assertEquals("Failed to delete task", vm.error.value)
    }

    @Test
    fun theTaskTableKeepsTheListAndDropsGoneTasks() {
        seedTask("keep")
        val gone = seedTask("gone")
        // Reads the titles cached in the local table for this user.
        val cached = { runBlocking { TaskDatabaseTable().retrieveSuspend(user) }.map { it.title }.toSet() }
        vm.retrieve()
        waitFor("list and cache") { titles().size == 2 && cached() == setOf("keep", "gone") }
        runBlocking { TaskNetwork.shared().deleteAsync(gone.id).getOrThrow() }
        vm.retrieve()
        // A fresh retrieve prunes table rows for tasks the server no longer lists.
        waitFor("gone pruned") { titles() == listOf("keep") && cached() == setOf("keep") }
        // Offline, a fresh list starts from the table.
        TaskHandler.shared().repository.reset()
        // The port of a socket that was opened and closed, so nothing listens there and every
        // request fails.
        System.setProperty("seldaro.port", ServerSocket(0).use { it.localPort }.toString())
        vm.retrieve()
        // The load fails and sets its error, yet the list is filled from the table.
        waitFor("cached list") { vm.error.value == "Failed to load tasks" && titles() == listOf("keep") }
    }

    @Test
    fun updateChangesOnlyWhatItNames() {
        // The description "notes" must survive both updates below.
        val task = seedTask("draft", description = "notes")
        vm.selectTask(task)
        val results = CopyOnWriteArrayList<SeldaroTask?>()
        // Names only title and dueDate; the description is untouched.
        vm.update(task.id, title = "final", dueDate = "Friday") { results += it }
        waitFor("update") { results.size == 1 }
        // Clearing dueDate leaves the title and description: the result reads "final", "notes" and
        // an empty dueDate.
        vm.update(task.id, clear = setOf("dueDate")) { results += it }
        waitFor("clear") { results.size == 2 }
        assertEquals(listOf("final", "notes", ""), results[1]!!.let { listOf(it.title, it.description, it.dueDate) })
        // A field both set and cleared, or one that can't be cleared, is refused before any request.
        vm.update(task.id, dueDate = "Monday", clear = setOf("dueDate")) { results += it }
        // Title is a field that cannot be cleared.
        vm.update(task.id, clear = setOf("title")) { results += it }
        // Asserted without waiting, so both callbacks already ran with null before the calls
        // returned.
        assertEquals(listOf(null, null), results.drop(2))
        assertEquals("Failed to update task", vm.error.value)
    }
}
