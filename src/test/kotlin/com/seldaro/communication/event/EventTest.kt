/*
 * Tests events with alice signed in on the stub server. It covers creating an event in the UI,
 * RSVPing and withdrawing from the detail screen, and the rule that only the organizer may edit or
 * delete. Helpers create events as another user through asUser and read the server's list through
 * EventNetwork. Assertions therefore check the server as well as the screen.
 */
package com.seldaro.communication.event

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.communication.event.network.EventNetwork
import com.seldaro.communication.event.viewModel.EventViewModel
import com.seldaro.core.feature.event.model.Event
import com.seldaro.core.feature.event.network.RetrieveEventRequest
import com.seldaro.testing.TestBackend
import com.seldaro.testing.asUser
import com.seldaro.testing.await
import com.seldaro.testing.showApp
import com.seldaro.testing.waitFor
import com.seldaro.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import kotlinx.coroutines.runBlocking

class EventTest {
    @get:Rule(order = 0) val backend = TestBackend("alice")
    @get:Rule(order = 1) val compose = createComposeRule()

    private fun createAs(user: String, title: String): Event = asUser(user) {
        // The sixth argument, "Hall", is the location that the edit test later expects to survive;
        // !! fails the test if creation yields null.
        await { done -> EventViewModel().createEvent(title, "", "Friday 6pm", "", "Hall", "IN_PERSON", "", done) }!!
    }

    private fun serverEvents(): List<Event> =
        await { done -> runBlocking { EventNetwork.shared().retrieve(RetrieveEventRequest("alice")) { done(it?.payload!!) } } }

    @Test
    fun createdEventIsListed() {
        compose.showApp("Events")
        compose.onNodeWithContentDescription("Create Event").performClick()
        compose.waitForText("Event Title")
        // Index 0 takes the title and index 2 the text shown later as the time, following the
        // form's order of text fields.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Team lunch")
        fields[2].performTextInput("Friday 12:30")
        // Matching both text and click action picks the submit button among nodes reading "Create
        // Event".
        compose.onNode(hasText("Create Event") and hasClickAction()).performClick()

        compose.waitForText("Team lunch")
        compose.onNodeWithText("Friday 12:30").assertExists()
        // organizerName holds the creator's user id, "alice".
        assertEquals(listOf("Team lunch" to "alice"), serverEvents().map { it.title to it.organizerName })
    }

    @Test
    fun rsvpFromTheDetailAndTakeItBack() {
        createAs("bob", "Board games")
        compose.showApp("Events")
        compose.waitForText("Board games")
        compose.onNodeWithText("Board games").performClick()

        compose.waitForText("Organized by bob")
        compose.onNodeWithText("Type a comment...").assertIsDisplayed()
        // The guest count starts at 0; Yes raises it to 1 and No brings it back to 0.
        compose.onNodeWithText("+0 Guests").assertExists()
        compose.onNodeWithText("Yes").performClick()
        compose.waitForText("+1 Guests")
        compose.onNodeWithText("No").performClick()
        compose.waitForText("+0 Guests")
    }

    @Test
    fun onlyTheOrganizerEditsAndDeletes() {
        val event = createAs("alice", "Retro")
        val viewModel = EventViewModel()
        val edited = await { done -> viewModel.updateEvent(event.id, title = "Sprint retro", onResult = done) }
        assertEquals("Sprint retro", edited?.title)
        // The update named only the title, so the location stays "Hall".
        assertEquals("Hall", edited?.location)

        // Bob is not the organizer, so his delete returns false.
        assertFalse(asUser("bob") { await { done -> EventViewModel().delete(event.id, done) } })
        assertTrue(await { done -> viewModel.delete(event.id, done) })
        waitFor("the delete") { viewModel.allEvents.value.none { it.id == event.id } }
        assertTrue(serverEvents().isEmpty())

        val failing = EventViewModel()
        // A fresh view model deleting the already-gone id fails and sets its error text.
        assertFalse(await { done -> failing.delete(event.id, done) })
        assertEquals("Failed to delete event", failing.error.value)
        // A blank title gives null rather than an event.
        assertNull(await { done -> viewModel.createEvent(" ", "", "", "", "", "IN_PERSON", "", done) })
    }
}
