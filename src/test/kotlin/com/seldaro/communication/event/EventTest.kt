package com.seldaro.communication.event

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.event.handler.EventHandler
import com.seldaro.communication.event.handler.IEventHandler
import com.seldaro.communication.event.network.EventNetwork
import com.seldaro.communication.event.network.IEventNetwork
import com.seldaro.communication.event.repository.EventRepository
import com.seldaro.communication.event.repository.IEventRepository
import com.seldaro.communication.event.ui.CreateEventScreen
import com.seldaro.communication.event.ui.EventDetailScreen
import com.seldaro.communication.event.ui.EventListScreen
import com.seldaro.communication.event.viewModel.EventViewModel
import com.seldaro.core.feature.event.model.Event
import com.seldaro.core.feature.event.network.RetrieveEventRequest
import com.seldaro.testing.TestBackend
import com.seldaro.ui.navigation.navigator.AppNavigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.koin.dsl.bind
import org.koin.dsl.module
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class EventTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var backend: TestBackend

    @Before
    fun start() {
        backend = TestBackend("alice", module {
            single { EventHandler() } bind IEventHandler::class
            single { EventRepository() } bind IEventRepository::class
            single { EventNetwork() } bind IEventNetwork::class
        })
    }

    @After
    fun stop() = backend.stop()

    private fun <T> await(call: ((T) -> Unit) -> Unit): T =
        CompletableFuture<T>().also { future -> call { future.complete(it) } }.get(5, TimeUnit.SECONDS)

    /** Runs [block] signed in as [user], then signs alice back in. */
    private fun <T> asUser(user: String, block: () -> T): T =
        try { AuthHandler.shared().signIn(user); block() } finally { AuthHandler.shared().signIn("alice") }

    private fun createAs(user: String, title: String): Event = asUser(user) {
        await { done -> EventViewModel().createEvent(title, "", "Friday 6pm", "", "Hall", "IN_PERSON", "", done) }!!
    }

    private fun serverEvents(): List<Event> = runBlocking {
        var events: List<Event>? = null
        EventNetwork.shared().retrieve(RetrieveEventRequest("alice")) { events = it?.payload }
        events!!
    }

    private fun showEvents() = compose.setContent {
        val nav = rememberNavController()
        DisposableEffect(nav) {
            AppNavigator.shared().controller = nav
            onDispose { AppNavigator.shared().controller = null }
        }
        MaterialTheme {
            NavHost(nav, startDestination = "friendly/events") {
                composable("friendly/events") { EventListScreen().Content() }
                composable("friendly/events/detail") { EventDetailScreen().Content() }
                composable("friendly/events/create") { CreateEventScreen().Content() }
            }
        }
    }

    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun createdEventIsListed() {
        showEvents()
        compose.onNodeWithContentDescription("Create Event").performClick()
        waitForText("Event Title")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Team lunch")
        fields[2].performTextInput("Friday 12:30")
        compose.onNode(hasText("Create Event") and hasClickAction()).performClick()

        waitForText("Team lunch")
        compose.onNodeWithText("Friday 12:30").assertExists()
        assertEquals(listOf("Team lunch" to "alice"), serverEvents().map { it.title to it.organizerName })
    }

    @Test
    fun rsvpFromTheDetailAndTakeItBack() {
        createAs("bob", "Board games")
        showEvents()
        waitForText("Board games")
        compose.onNodeWithText("Board games").performClick()

        waitForText("Organized by bob")
        compose.onNodeWithText("+0 Guests").assertExists()
        compose.onNodeWithText("Yes").performClick()
        waitForText("+1 Guests")
        compose.onNodeWithText("No").performClick()
        waitForText("+0 Guests")
    }

    @Test
    fun onlyTheOrganizerEditsAndDeletes() {
        val event = createAs("alice", "Retro")
        val viewModel = EventViewModel()
        val edited = await { done -> viewModel.updateEvent(event.id, title = "Sprint retro", onResult = done) }
        assertEquals("Sprint retro", edited?.title)
        assertEquals("Hall", edited?.location)

        assertFalse(asUser("bob") { await { done -> EventViewModel().delete(event.id, done) } })
        assertTrue(await { done -> viewModel.delete(event.id, done) })
        compose.waitUntil(5_000) { viewModel.allEvents.value.none { it.id == event.id } }
        assertTrue(serverEvents().isEmpty())

        val failing = EventViewModel()
        assertFalse(await { done -> failing.delete(event.id, done) })
        assertEquals("Failed to delete event", failing.error.value)
        assertNull(await { done -> viewModel.createEvent(" ", "", "", "", "", "IN_PERSON", "", done) })
    }
}
