package com.seldaro.communication.task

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
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.seldaro.communication.task.ui.CreateTaskScreen
import com.seldaro.communication.task.ui.TaskDetailScreen
import com.seldaro.communication.task.ui.TaskListScreen
import com.seldaro.communication.task.handler.TaskHandler
import com.seldaro.communication.task.viewModel.TaskViewModel
import com.seldaro.testing.TestBackend
import com.seldaro.ui.navigation.navigator.AppNavigator
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import java.util.UUID

class TaskScreensTest {
    @get:Rule
    val rule = createComposeRule()
    private val user = "ann-${UUID.randomUUID()}"
    private lateinit var backend: TestBackend

    @Before
    fun start() {
        backend = TestBackend(user, taskModule)
    }

    @After
    fun stop() {
        AppNavigator.shared().controller = null
        backend.stop()
    }

    /**
     * The task routes as the app declares them. The test runs the screens' collectors on the threads that emit, and a
     * value landing during the slow first composition can go unseen; so [loaded] tasks are fetched before it.
     */
    private fun showTaskRoutes(loaded: Int = 0) {
        if (loaded > 0) TaskViewModel().retrieve()
        waitFor("$loaded tasks") { TaskHandler.shared().repository.allTasks.value.size == loaded }
        rule.setContent {
        val controller = rememberNavController()
        AppNavigator.shared().controller = controller
        NavHost(controller, startDestination = "friendly/tasks") {
            composable("friendly/tasks") { TaskListScreen().Content() }
            composable("friendly/tasks/create") { CreateTaskScreen().Content() }
            composable("friendly/tasks/detail") { TaskDetailScreen().Content() }
        }
        }
    }

    private fun waitForText(text: String, present: Boolean = true) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == present }

    @Test
    fun addButtonCreatesATaskThatTheListOpens() {
        showTaskRoutes()
        rule.onNodeWithContentDescription("Create Task").performClick()
        waitForText("Task Title")
        rule.onNode(hasSetTextAction() and hasText("Task Title")).performTextInput("Write report")
        rule.onNode(hasText("Create Task") and hasClickAction()).performClick()
        waitForText("All Tasks")
        waitForText("Write report")
        rule.onNodeWithText("Write report").performClick()
        waitForText("Task Detail")
    }

    private fun openDetail(title: String) {
        showTaskRoutes(loaded = 1)
        waitForText(title)
        rule.onNodeWithText(title).performClick()
        waitForText("Task Detail")
    }

    @Test
    fun listSearchesAndFiltersByStatus() {
        seedTask("Buy milk")
        seedTask("File taxes", status = "COMPLETED")
        showTaskRoutes(loaded = 2)
        waitForText("Buy milk")
        waitForText("File taxes")
        rule.onNode(hasSetTextAction()).performTextInput("milk")
        waitForText("File taxes", present = false)
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithContentDescription("Filter").performClick()
        rule.onNode(hasText("Completed") and hasClickAction()).performClick()
        waitForText("Buy milk", present = false)
        waitForText("File taxes")
    }

    @Test
    fun detailMarksCompletedThenChangesTheStatus() {
        seedTask("Plan trip")
        openDetail("Plan trip")
        rule.onNodeWithText("Mark Completed").performClick()
        waitForText("Completed")
        rule.onNodeWithText("Completed").performClick()
        rule.onNodeWithText("In Progress").performClick()
        waitForText("Completed", present = false)
        waitFor("status on the server") { serverTasks(user).single().status == TaskStatus.IN_PROGRESS }
    }

    @Test
    fun detailAddsTogglesRenamesAndDeletesSubtasks() {
        seedTask("Move house", subtasks = listOf(SubTask("s1", "Pack")))
        openDetail("Move house")
        rule.onNode(hasSetTextAction() and hasText("Add a subtask")).performTextInput("Label")
        rule.onNodeWithContentDescription("Add subtask").performClick()
        waitForText("Label")
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Pack").performClick()
        rule.onNode(hasSetTextAction() and hasText("Pack")).performTextReplacement("Pack boxes")
        rule.onNodeWithContentDescription("Save subtask").performClick()
        rule.onAllNodes(hasContentDescription("Delete subtask"))[1].performClick()
        waitForText("Label", present = false)
        waitFor("subtasks on the server") {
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
        waitForText("Task Title", present = false)
        waitForText("New title")
        assertEquals("New title", serverTasks(user).single().title)
        rule.onNodeWithContentDescription("Delete task").performClick()
        waitForText("All Tasks")
        waitForText("New title", present = false)
        assertEquals(emptyList<Any>(), serverTasks(user))
    }
}
