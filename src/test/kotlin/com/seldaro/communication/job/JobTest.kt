/*
 * Tests job posts with alice signed in on the stub server. It covers the posting form and search,
 * opening the detail, starting a chat with the poster, and the rule that only the poster may edit
 * or delete. postAs creates jobs as any user through JobViewModel with the company fixed to
 * "Acme", and serverJobs reads the server's full list. Assertions compare that list with the
 * screen.
 */
package com.seldaro.communication.job

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.seldaro.communication.conversation.handler.ConversationHandler
import com.seldaro.communication.job.network.JobNetwork
import com.seldaro.communication.job.viewModel.JobViewModel
import com.seldaro.core.feature.job.model.Job
import com.seldaro.core.feature.job.model.JobCategory
import com.seldaro.core.feature.job.network.CreateJobRequest
import com.seldaro.core.feature.job.network.RetrieveJobRequest
import com.seldaro.core.feature.job.network.UpdateJobRequest
import com.seldaro.communication.navigation.route.CommunicationNavRoute
import com.seldaro.testing.TestBackend
import com.seldaro.testing.asUser
import com.seldaro.testing.await
import com.seldaro.testing.showApp
import com.seldaro.testing.waitFor
import com.seldaro.testing.waitForText
import com.seldaro.ui.navigation.navigator.AppNavigator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class JobTest {
    @get:Rule(order = 0) val backend = TestBackend("alice")
    @get:Rule(order = 1) val compose = createComposeRule()

    private fun postAs(user: String, headline: String, employmentType: String): Job = asUser(user) {
        // The company is fixed so the detail screen can be checked for "Acme"; !! fails the test
        // if creation yields null.
        await { done -> JobViewModel().createJob(CreateJobRequest(headline = headline, employmentType = employmentType, companyName = "Acme"), done) }!!
    }

    private fun serverJobs(): List<Job> =
        await { done -> runBlocking { JobNetwork.shared().retrieve(RetrieveJobRequest("")) { done(it?.payload!!) } } }

    @Test
    fun postedJobIsFoundBySearch() {
        // The text "One time" is expected to map to JobCategory.ONE_TIME.
        postAs("bob", "Plumber for a day", "One time")
        compose.showApp("Work")
        compose.waitForText("Plumber for a day")
        compose.onNodeWithContentDescription("Post a job").performClick()
        compose.waitForText("Job posting headline")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Weekend barista")
        fields[2].performTextInput("Part time")
        // Surrounding spaces are allowed; the server must store 3 openings.
        fields[4].performTextInput(" 3 ")
        // Submit sits below the fold, so it is scrolled into view before the tap.
        compose.onNodeWithText("Submit").performScrollTo().performClick()

        compose.waitForText("Weekend barista")
        // On the list screen the first text field is the search box.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("barista")
        compose.waitForText("Plumber for a day", present = false)
        compose.onNodeWithText("Weekend barista").assertExists()
        // The server lists the newest job first, so alice's barista job comes before bob's.
        assertEquals(
            listOf(Triple("Weekend barista", JobCategory.PART_TIME, "alice"), Triple("Plumber for a day", JobCategory.ONE_TIME, "bob")),
            serverJobs().map { Triple(it.headline, it.category, it.ownerId) },
        )
        // first() is the barista job, the one whose openings were entered as " 3 ".
        assertEquals(3, serverJobs().first().openings)
    }

    @Test
    fun openTheDetailThenChatWithThePoster() {
        postAs("bob", "Garden help", "Part-time")
        val nav = compose.showApp("Work")
        compose.waitForText("Garden help")
        compose.onNodeWithText("Garden help").performClick()
        compose.waitForText("Job Detail")
        compose.onNodeWithText("Acme").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()

        // Rows cached by earlier tests show until the server's list replaces them.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Chat").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Chat").performClick()
        // Waits for navigation to the conversation detail route.
        compose.waitUntil(5_000) { nav.currentDestination?.route == CommunicationNavRoute.conversationDetails }
        // The conversation id comes from the arguments the navigator last passed.
        val id = AppNavigator.shared().latestArgs.value.conversationId
        val conversation = ConversationHandler.shared().getRepository().allConversations.value.single { it.id == id }
        // Participants are stored as comma-separated ids, here the viewer and the poster.
        assertEquals(setOf("alice", "bob"), conversation.participants.split(",").toSet())
    }

    @Test
    fun onlyThePosterEditsAndDeletes() {
        val job = postAs("alice", "Dog walker", "Full time")
        val viewModel = JobViewModel()
        val edited = await { done -> viewModel.updateJob(UpdateJobRequest(jobId = job.id, employmentType = "One-time"), done) }
        // "One-time" with a hyphen also maps to ONE_TIME, and the untouched company name stays
        // "Acme".
        assertEquals(JobCategory.ONE_TIME to "Acme", edited?.category to edited?.companyName)

        // Bob's own view model is kept so its error text can be checked apart from alice's.
        val other = asUser("bob") { JobViewModel().let { it to await { done -> it.delete(job.id, done) } } }
        assertFalse(other.second)
        assertEquals("Failed to delete job", other.first.error.value)
        var opened: String? = null
        // Alice starting a chat on her own job is refused, so opened stays null.
        viewModel.initiateChat(job, false) { opened = it }
        waitFor("the chat refused") { viewModel.error.value == "Failed to open chat" }
        assertEquals(null, opened)

        assertTrue(await { done -> viewModel.delete(job.id, done) })
        waitFor("the delete") { viewModel.allJobs.value.none { it.id == job.id } }
        // After the delete the server holds no jobs.
        assertTrue(serverJobs().isEmpty())
    }
}
