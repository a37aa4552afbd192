/*
 * Drives the task screens through Compose against the stub server for a fresh random user. It
 * covers creating a task from the list, searching and filtering, changing status on the detail
 * screen, managing subtasks, and editing then deleting a task. Tasks are seeded on the server
 * first. showTaskRoutes waits until the shared repository holds the expected count before opening
 * the app on its Tasks tab. After UI actions, serverTasks reads the server's copy to confirm the
 * change reached it.
 */
package com.seldaro.communication.task

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.model.TaskStatus
import org.junit.Assert.assertEquals
import com.seldaro.communication.task.handler.TaskHandler
import com.seldaro.communication.task.viewModel.TaskViewModel
import com.seldaro.testing.TestBackend
import com.seldaro.testing.showApp
import com.seldaro.testing.waitFor
import com.seldaro.testing.waitForText
import org.junit.Rule
import org.junit.Test
import java.util.UUID

class TaskScreensTest {
    /**
     * A fresh id per test, so only this test's tasks appear on the screens and the server.
     */
    private val user = "ann-${UUID.randomUUID()}"

    /**
     * Order 0 makes the backend the outer rule, so screens leave before the stub server stops.
     */
    @get:Rule(order = 0) val backend = TestBackend(user)
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * The program opened on its Tasks tab. The test runs the screens' collectors on the threads that emit, and a value
     * landing during the slow first composition can go unseen; so [loaded] tasks are fetched before it.
     */
    private fun showTaskRoutes(loaded: Int = 0) {
        // A separate view model's retrieve fills the shared repository the screens read; with zero
        // expected, nothing is fetched.
        if (loaded > 0) TaskViewModel().retrieve()
        // Waits for the exact count, so with zero the repository must be empty before the app
        // opens.
        waitFor("$loaded tasks") { TaskHandler.shared().repository.allTasks.value.size == loaded }
        rule.showApp("Tasks")
    }

    @Test
    fun addButtonCreatesATaskThatTheListOpens() {
        showTaskRoutes()
        // The list's add button is found by its content description.
        rule.onNodeWithContentDescription("Create Task").performClick()
        rule.waitForText("Task Title")
        rule.onNode(hasSetTextAction() and hasText("Task Title")).performTextInput("Write report")
        // hasClickAction narrows the text "Create Task" to the form's clickable submit.
        rule.onNode(hasText("Create Task") and hasClickAction()).performClick()
        // The list's "All Tasks" heading shows the create returned to the list.
        rule.waitForText("All Tasks")
        rule.waitForText("Write report")
        rule.onNodeWithText("Write report").performClick()
        rule.waitForText("Task Detail")
    }

    private fun openDetail(title: String) {
        // Each detail test seeds exactly one task before calling this.
        showTaskRoutes(loaded = 1)
        rule.waitForText(title)
        rule.onNodeWithText(title).performClick()
        rule.waitForText("Task Detail")
    }

    @Test
    fun listSearchesAndFiltersByStatus() {
        seedTask("Buy milk")
        // One of the two tasks is COMPLETED, so the status filter can split them.
        seedTask("File taxes", status = "COMPLETED")
        showTaskRoutes(loaded = 2)
        rule.waitForText("Buy milk")
        rule.waitForText("File taxes")
        // Typing "milk" hides "File taxes".
        rule.onNode(hasSetTextAction()).performTextInput("milk")
        rule.waitForText("File taxes", present = false)
        // The search is cleared so only the status filter decides what shows.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithContentDescription("Filter").performClick()
        // hasClickAction picks the filter option among nodes with the text "Completed".
        rule.onNode(hasText("Completed") and hasClickAction()).performClick()
        rule.waitForText("Buy milk", present = false)
        rule.waitForText("File taxes")
    }

    @Test
    fun detailMarksCompletedThenChangesTheStatus() {
        seedTask("Plan trip")
        openDetail("Plan trip")
        rule.waitForText("Add a comment...")
        rule.onNodeWithText("Add a comment...").assertIsDisplayed()
        // Marking completed makes the status show "Completed".
        rule.onNodeWithText("Mark Completed").performClick()
        rule.waitForText("Completed")
        // Clicking the status opens the choices, from which "In Progress" is picked.
        rule.onNodeWithText("Completed").performClick()
        rule.onNodeWithText("In Progress").performClick()
        rule.waitForText("Completed", present = false)
        // Polls the server until the status change arrives there.
        waitFor("status on the server") { serverTasks(user).single().status == TaskStatus.IN_PROGRESS }

        // A file name that stands twice is listed twice.
        val repository = TaskHandler.shared().repository
        // Changes only the local selected task, giving it one attachment name written twice.
        repository.setSelectedTask(repository.selectedTask.value!!.copy(attachments = "plan.pdf,plan.pdf"))
        rule.waitForText("plan.pdf")
        // Both copies are rendered as separate rows.
        rule.onAllNodesWithText("plan.pdf").assertCountEquals(2)
    }

    @Test
    fun detailAddsTogglesRenamesAndDeletesSubtasks() {
        // Starts with one subtask, "Pack", with id "s1".
        seedTask("Move house", subtasks = listOf(SubTask("s1", "Pack")))
        openDetail("Move house")
        rule.onNode(hasSetTextAction() and hasText("Add a subtask")).performTextInput("Label")
        rule.onNodeWithContentDescription("Add subtask").performClick()
        rule.waitForText("Label")
        // Index 0 is Pack's toggle; the final server check expects Pack completed.
        rule.onAllNodes(isToggleable())[0].performClick()
        // Clicking the title turns it into a text field holding "Pack".
        rule.onNodeWithText("Pack").performClick()
        rule.onNode(hasSetTextAction() and hasText("Pack")).performTextReplacement("Pack boxes")
        rule.onNodeWithContentDescription("Save subtask").performClick()
        // Index 1 is the delete button of "Label", the second subtask.
        rule.onAllNodes(hasContentDescription("Delete subtask"))[1].performClick()
        rule.waitForText("Label", present = false)
        waitFor("subtasks on the server") {
            // The server ends with only "Pack boxes", completed.
            serverTasks(user).single().subtasks.map { it.title to it.isCompleted } == listOf("Pack boxes" to true)
        }
    }

    @Test
    fun detailEditsTheTaskAndDeletesItBackToTheList() {
        seedTask("Old title")
        openDetail("Old title")
        rule.onNodeWithContentDescription("Edit task").performClick()
        rule.onNode(hasSetTextAction() and hasText("Old title")).performTextReplacement("New title")
        rule.onNodeWithText("Save").performClick()
        // The edit form, with its "Task Title" field, has closed.
        rule.waitForText("Task Title", present = false)
        rule.waitForText("New title")
        // Read right after the new title shows on screen.
        assertEquals("New title", serverTasks(user).single().title)
        rule.onNodeWithContentDescription("Delete task").performClick()
        rule.waitForText("All Tasks")
        rule.waitForText("New title", present = false)
        // Deleting leaves the server with no tasks for this user.
        assertEquals(emptyList<Any>(), serverTasks(user))
    }
}
