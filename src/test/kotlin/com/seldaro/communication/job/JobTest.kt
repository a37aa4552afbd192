package com.seldaro.communication.job

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.conversation.handler.ConversationHandler
import com.seldaro.communication.conversation.handler.IConversationHandler
import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.communication.conversation.network.IConversationNetwork
import com.seldaro.communication.conversation.repository.ConversationRepository
import com.seldaro.communication.conversation.repository.IConversationRepository
import com.seldaro.communication.job.handler.IJobHandler
import com.seldaro.communication.job.handler.JobHandler
import com.seldaro.communication.job.network.IJobNetwork
import com.seldaro.communication.job.network.JobNetwork
import com.seldaro.communication.job.repository.IJobRepository
import com.seldaro.communication.job.repository.JobRepository
import com.seldaro.communication.job.ui.FindWorkScreen
import com.seldaro.communication.job.ui.JobDetailScreen
import com.seldaro.communication.job.ui.JobPostScreen
import com.seldaro.communication.job.viewModel.JobViewModel
import com.seldaro.core.feature.job.model.Job
import com.seldaro.core.feature.job.model.JobCategory
import com.seldaro.core.feature.job.network.CreateJobRequest
import com.seldaro.core.feature.job.network.RetrieveJobRequest
import com.seldaro.core.feature.job.network.UpdateJobRequest
import com.seldaro.testing.TestBackend
import com.seldaro.ui.navigation.navigator.AppNavigator
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.dsl.bind
import org.koin.dsl.module
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class JobTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var backend: TestBackend

    @Before
    fun start() {
        backend = TestBackend("alice", module {
            single { ConversationHandler() } bind IConversationHandler::class
            single { ConversationRepository() } bind IConversationRepository::class
            single { ConversationNetwork() } bind IConversationNetwork::class
            single { JobHandler() } bind IJobHandler::class
            single { JobRepository() } bind IJobRepository::class
            single { JobNetwork() } bind IJobNetwork::class
        })
    }

    @After
    fun stop() = backend.stop()

    private fun <T> await(call: ((T) -> Unit) -> Unit): T =
        CompletableFuture<T>().also { future -> call { future.complete(it) } }.get(5, TimeUnit.SECONDS)

    /** Runs [block] signed in as [user], then signs alice back in. */
    private fun <T> asUser(user: String, block: () -> T): T =
        try { AuthHandler.shared().signIn(user); block() } finally { AuthHandler.shared().signIn("alice") }

    private fun postAs(user: String, headline: String, employmentType: String): Job = asUser(user) {
        await { done -> JobViewModel().createJob(CreateJobRequest(headline = headline, employmentType = employmentType, companyName = "Acme"), done) }!!
    }

    private fun serverJobs(): List<Job> = runBlocking {
        var jobs: List<Job>? = null
        JobNetwork.shared().retrieve(RetrieveJobRequest("")) { jobs = it?.payload }
        jobs!!
    }

    private fun showWork() = compose.setContent {
        val nav = rememberNavController()
        DisposableEffect(nav) {
            AppNavigator.shared().controller = nav
            onDispose { AppNavigator.shared().controller = null }
        }
        MaterialTheme {
            NavHost(nav, startDestination = "friendly/work") {
                composable("friendly/work") { FindWorkScreen().Content() }
                composable("friendly/work/post") { JobPostScreen().Content() }
                composable("friendly/work/detail") { JobDetailScreen().Content() }
                composable("chat/conversations/details/") { Text("conversation ${AppNavigator.shared().latestArgs.value.conversationId}") }
            }
        }
    }

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun postedJobIsFoundBySearch() {
        postAs("bob", "Plumber for a day", "One time")
        showWork()
        waitForText("Plumber for a day")
        compose.onNodeWithContentDescription("Post a job").performClick()
        waitForText("Job posting headline")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Weekend barista")
        fields[2].performTextInput("Part time")
        compose.onNodeWithText("Submit").performScrollTo().performClick()

        waitForText("Weekend barista")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("barista")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Plumber for a day").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Weekend barista").assertExists()
        assertEquals(
            listOf(Triple("Weekend barista", JobCategory.PART_TIME, "alice"), Triple("Plumber for a day", JobCategory.ONE_TIME, "bob")),
            serverJobs().map { Triple(it.headline, it.category, it.ownerId) },
        )
    }

    @Test
    fun openTheDetailThenChatWithThePoster() {
        postAs("bob", "Garden help", "Part-time")
        showWork()
        waitForText("Garden help")
        compose.onNodeWithText("Garden help").performClick()
        waitForText("Job Detail")
        compose.onNodeWithText("Acme").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()

        // Rows cached by earlier tests show until the server's list replaces them.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Chat").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Chat").performClick()
        waitForText("conversation ", substring = true)
        val id = AppNavigator.shared().latestArgs.value.conversationId
        val conversation = ConversationHandler.shared().getRepository().allConversations.value.single { it.id == id }
        assertEquals(setOf("alice", "bob"), conversation.participants.split(",").toSet())
    }

    @Test
    fun onlyThePosterEditsAndDeletes() {
        val job = postAs("alice", "Dog walker", "Full time")
        val viewModel = JobViewModel()
        val edited = await { done -> viewModel.updateJob(UpdateJobRequest(jobId = job.id, employmentType = "One-time"), done) }
        assertEquals(JobCategory.ONE_TIME to "Acme", edited?.category to edited?.companyName)

        val other = asUser("bob") { JobViewModel().let { it to await { done -> it.delete(job.id, done) } } }
        assertFalse(other.second)
        assertEquals("Failed to delete job", other.first.error.value)
        var opened: String? = null
        viewModel.initiateChat(job, false) { opened = it }
        compose.waitUntil(5_000) { viewModel.error.value == "Failed to open chat" }
        assertEquals(null, opened)

        assertTrue(await { done -> viewModel.delete(job.id, done) })
        compose.waitUntil(5_000) { viewModel.allJobs.value.none { it.id == job.id } }
        assertTrue(serverJobs().isEmpty())
    }
}
