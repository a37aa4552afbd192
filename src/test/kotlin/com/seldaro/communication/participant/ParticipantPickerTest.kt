/*
 * Drives the participant picker through Compose against the stub backend. A registered contact
 * opens a direct conversation, from which a text reaches the server. An unregistered contact is
 * handed to the host's invite callback, and the search field narrows the list. Before each test
 * the sandbox is set up with realtime off and a recording invite callback. Two contacts are synced
 * for the signed-in user: Bob, whose number the server knows, and Zed, whom it does not.
 */
package com.seldaro.communication.participant

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.config.CommunicationConfig
import com.seldaro.communication.contact.network.ContactEntry
import com.seldaro.communication.contact.network.ContactSyncNetwork
import com.seldaro.communication.contact.network.ContactSyncRequest
import com.seldaro.communication.conversation.Peer
import com.seldaro.communication.conversation.handler.ConversationHandler
import com.seldaro.communication.participant.ui.ParticipantPickerScreen
import com.seldaro.core.navigation.NavArgs
import com.seldaro.testing.TestBackend
import com.seldaro.testing.bob
import com.seldaro.testing.showApp
import com.seldaro.testing.waitFor
import com.seldaro.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import java.util.Collections

class ParticipantPickerTest {
    /**
     * The nanoTime suffix makes the user, its synced contacts and the "$me,bob" conversation
     * unique, even when the local database is shared across tests in one JVM.
     */
    private val me = "amy${System.nanoTime()}"

    /**
     * Order 0 makes the backend the outer rule, so the compose rule tears the screens down before
     * the backend stops.
     */
    @get:Rule(order = 0) val backend = TestBackend(me, bob)
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Collects (phone, name) pairs from onInviteContact; synchronized so the test thread can read
     * what the callback appends.
     */
    private val invited = Collections.synchronizedList(mutableListOf<Pair<String, String>>())

    @Before
    fun start() {
        // Realtime is off, so the test sees only what it fetches; each invite goes into the
        // invited list.
        SeldaroCommunication.shared().setupSandbox("sid", "secret", "127.0.0.1",
            CommunicationConfig(enableRealtime = false, onInviteContact = { phone, name -> invited += phone to name }))
        runBlocking {
            // getOrThrow makes a failed sync fail the setup rather than show an empty picker
            // later.
            ContactSyncNetwork.shared().syncContactsAsync(
                ContactSyncRequest(me, listOf(ContactEntry("Bob", "5551234", "+1"), ContactEntry("Zed", "5550000", "+1")))
            ).getOrThrow()
        }
    }

    /** Issue 17: the picker, reached from the Chats tab, opens the new conversation, from which a text goes out. */
    @Test
    fun pickingARegisteredContactOpensTheDirectConversation() {
        // Starts the whole app rather than the picker alone, so the path from the list screen is
        // covered.
        compose.showApp()
        compose.onNodeWithText("Start New Conversation").performClick()
        // Waiting for Zed ensures the synced contacts have loaded before Bob is clicked.
        compose.waitForText("Zed")
        compose.onNodeWithText("Bob").performClick()
        // The conversation's empty-state text, matched as a substring, shows the new conversation
        // opened.
        compose.waitForText("No messages yet", substring = true)
        compose.waitForText("Bob")
        compose.onNode(hasSetTextAction()).performTextInput("hi bob")
        compose.onNodeWithContentDescription("Send").performClick()
        val inbox = ConversationHandler.shared().getRepository().allConversations
        // participants is the signed-in user and bob joined by a comma; single fails on zero or
        // several matches.
        val conversation = inbox.value.single { it.participants == "$me,bob" }
        // Reads bob's side on the server and polls, because sending completes after the click
        // returns.
        waitFor("the text on the server") { Peer("bob").messages(conversation.id).any { it.content == "hi bob" } }
    }

    @Test
    fun unregisteredContactsAreInvitedAndTheSearchNarrowsTheList() {
        // Shows the picker alone, without the app around it.
        compose.setContent { ParticipantPickerScreen(NavArgs()).Content() }
        compose.waitForText("Zed")
        // onNodeWithText needs exactly one match, so only Zed, who is unregistered, may show
        // INVITE.
        compose.onNodeWithText("INVITE").performClick()
        // The phone is the country code joined to the number: "+1" and "5550000" give "+15550000".
        assertEquals(listOf("+15550000" to "Zed"), invited.toList())

        // "ze" keeps "Zed" and drops "Bob", so the search matches regardless of letter case.
        compose.onNode(hasSetTextAction()).performTextInput("ze")
        compose.onNodeWithText("Bob").assertDoesNotExist()
        compose.onNodeWithText("Zed").assertExists()
    }
}
