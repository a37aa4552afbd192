/*
 * Tests the chat inbox, the conversation detail screen, calls, typing and conversation helpers
 * against the stub server. Bob is signed in through startChat and alice acts through a Peer. The
 * backend rule has order 0, so the server and socket are up before the compose rule hosts any
 * screen. Most tests put data on the server as alice over REST, set a screen's content, and then
 * wait for text on screen or for state on the server. A few tests drive ConversationViewModel
 * directly through await.
 */
package com.seldaro.communication.conversation

import androidx.compose.foundation.layout.Column
import com.seldaro.communication.message.ui.component.MessageCard
import com.seldaro.core.feature.chat.message.model.Message
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.seldaro.communication.conversation.handler.ConversationHandler
import com.seldaro.communication.conversation.ui.ConversationDetailScreen
import com.seldaro.communication.conversation.ui.ConversationListScreen
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.communication.config.CommunicationConfig
import com.seldaro.communication.message.handler.MessageHandler
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.constant.SeldaroConfig
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.navigation.NavArgs
import com.seldaro.testing.await
import com.seldaro.testing.showApp
import com.seldaro.testing.waitFor
import com.seldaro.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.util.Base64

class ConversationJobsTest {
    /**
     * A page size of 30 means a 45-message thread opens with only 30 loaded; the rest come when
     * the list is scrolled up.
     */
    @get:Rule(order = 0) val backend = startChat("bob", CommunicationConfig(participantProvider = namingProvider, messagePageSize = 30))
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Created after the backend field, though it only resolves URLs when it posts.
     */
    private val alice = Peer("alice")

    /**
     * Substring matching lets a check pass when the text sits inside a longer label.
     */
    private fun shows(text: String) = compose.waitForText(text, substring = true)

    @Test
    fun inboxShowsConversationsLiveSearchesAndOpensOne() {
        // Two conversations with different senders give the search step a row to keep and a row to
        // drop.
        val withAlice = alice.direct("bob")
        alice.send(withAlice, "lunch at noon?")
        val carol = Peer("carol")
        val withCarol = carol.direct("bob")
        carol.send(withCarol, "the report is ready")
        var opened: Conversation? = null
        // Loaded before the screen: a value landing during the slow first composition can go unseen.
        ConversationViewModel().retrieve()
        waitFor("the inbox") { ConversationHandler.shared().getRepository().allConversations.value.map { it.id }.containsAll(listOf(withAlice, withCarol)) }
        compose.setContent { ConversationListScreen(NavArgs(), onSelect = { opened = it }).Content() }

        shows("lunch at noon?")
        shows("the report is ready")
        // One unread: alice has sent a single message and bob has not opened the conversation.
        assertEquals(1, ConversationHandler.shared().getUnreadCount(Conversation(id = withAlice)))

        // Sent after the screen is showing, so seeing it proves the inbox updates live.
        alice.send(withAlice, "or one o'clock")
        shows("or one o'clock")

        // Alice's row now shows "or one o'clock" and lacks "report", so it drops out while carol's
        // row stays and is tapped.
        compose.onNode(hasSetTextAction()).performTextInput("report")
        compose.waitForText("or one o'clock", present = false)
        compose.onNodeWithText("the report is ready").performClick()
        // onSelect fills opened; the wait allows up to 5 s for it.
        compose.waitUntil(5_000) { opened != null }
        assertEquals(withCarol, opened!!.id)
    }

    @Test
    fun detailReadsHistoryMarksItReadSendsAndReceivesLive() {
        val id = alice.direct("bob")
        val first = alice.send(id, "hello bob")
        // The test is the host's file chooser: the attachment button hands it a PDF.
        val screen = ConversationDetailScreen(id)
        // onMediaSelected is read only when the callback fires, so it must be set by the time
        // Attach is tapped; otherwise !! throws. The file goes in as Base64 text named "notes.pdf"
        // with type "FILE".
        screen.onAttachmentRequested = { screen.onMediaSelected!!(Base64.getEncoder().encodeToString("%PDF-1.4".toByteArray()), "notes.pdf", "FILE") }
        compose.setContent { screen.Content() }

        shows("hello bob")
        // Alice's display name comes from namingProvider resolving her id.
        shows("Alice")
        // Opening the detail is expected to mark alice's message read on the server, checked from
        // her side.
        waitFor("alice's message read") { alice.messages(id).single { it.id == first.id }.isRead == 1 }

        compose.onNode(hasSetTextAction()).performTextInput("hi alice")
        compose.onNodeWithContentDescription("Send").performClick()
        shows("hi alice")
        // Confirms that the reply left the client and was stored under bob's id.
        waitFor("bob's reply on the server") { alice.messages(id).any { it.userId == "bob" && it.content == "hi alice" } }

        alice.send(id, "are you there?")
        shows("are you there?")

        compose.onNodeWithContentDescription("Attach").performClick()
        // Allows 10 s for the upload and send before a "File" card appears.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("File").fetchSemanticsNodes().isNotEmpty() }
        waitFor("the file for alice") { alice.messages(id).any { it.userId == "bob" && it.contentType == "FILE" } }
    }

    @Test
    fun aNewMessageShowsAtTheBottomAndScrollingUpLoadsTheOlderPage() {
        val id = alice.direct("bob")
        // Explicit ids 1..45 give a strict order, where the default seconds-based id could tie.
        for (n in 1..45) alice.send(id, "note $n", messageId = n.toLong())
        compose.setContent { ConversationDetailScreen(id).Content() }

        // Newest at the bottom, a new one below it; one page of 30 until the list is scrolled up to its oldest message.
        shows("note 45")
        alice.send(id, "note 46", messageId = 46)
        shows("note 46")
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToIndex(29)
        // 46 messages are held only after the older page arrives: the 45 sent before opening plus
        // the live one.
        waitFor("the older page") { MessageHandler.shared().repository.allMessages.value.size == 46 }
        // Index 45, the last of 46 items, holds the oldest message, "note 1".
        list.performScrollToIndex(45)
        compose.waitForText("note 1")
    }

    /** Issue 12: back from a call's screens brings back the conversation's calls, then its messages. */
    @Test
    fun goingBackFromACallShowsTheConversationsCallsThenItsMessages() {
        val id = alice.direct("bob")
        alice.send(id, "call me")
        compose.showApp()
        shows("call me")
        // Tapping the inbox row opens the conversation with alice.
        compose.onNodeWithText("call me").performClick()
        compose.onNodeWithContentDescription("Calls").performClick()
        compose.onNodeWithText("Voice call").performClick()
        // Waits up to 10 s for the call screen's Hang up control.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Hang up").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Hang up").performClick()
        // The ended call shows as an entry starting "AUDIO - " in the conversation's calls.
        shows("AUDIO - ")
        // A single Back leaves the calls and shows the messages again, with alice's name.
        compose.onNodeWithContentDescription("Back").performClick()
        shows("call me")
        shows("Alice")
    }

    @Test
    fun helpersOpenTheSameConversationAgain() {
        // One view model serves every helper and is cleared by hand at the end.
        val vm = ConversationViewModel()
        // Adapts a callback helper to a blocking call; !! fails the test if the helper yields
        // null.
        fun open(start: ((Conversation?) -> Unit) -> Unit): Conversation = await(start)!!

        val direct = open { vm.getOrCreateDirect("alice", it) }
        // Every route to a direct chat with alice returns the same conversation, including the one
        // alice opens herself.
        assertEquals(direct.id, open { vm.createConversation("alice", "", it) }.id)
        assertEquals(direct.id, open { vm.openDirectConversation("alice", "g1", it) }.id)
        assertEquals(direct.id, alice.direct("bob"))

        val group = open { vm.createGroupConversation(listOf("alice", "carol"), "Trip", it) }
        // isGroup is 1 for a group.
        assertEquals(1, group.isGroup)
        assertNotEquals(direct.id, group.id)

        val gathering = open { vm.openGatheringConversation("g1", "Picnic", "alice", it) }
        // Reopening gathering g1 with an empty participant still finds the same conversation.
        assertEquals(gathering.id, open { vm.openGatheringConversation("g1", "Picnic", "", it) }.id)

        val channel = open { vm.openProjectChannel("p1", "Project", it) }
        assertEquals("p1", channel.projectId)
        // A second open of project p1 returns the existing channel instead of a new one.
        assertEquals(channel.id, open { vm.openProjectChannel("p1", "Project", it) }.id)

        // Every opened conversation stands in the inbox.
        waitFor("the inbox") { vm.allConversations.value.map { it.id }.containsAll(listOf(direct.id, group.id, gathering.id, channel.id)) }
        // Bob opening a direct chat with himself yields null.
        assertNull(await { vm.getOrCreateDirect("bob", it) })
        vm.onCleared()
    }

    @Test
    fun typingAndPresenceReachTheOtherSide() {
        // In a group the one typing is named, whoever of its members that is.
        val id = await<Conversation?> { ConversationViewModel().createGroupConversation(listOf("alice", "carol"), "Trip", it) }!!.id
        var online: String? = null
        // Only online events are recorded, keeping the last user seen coming online.
        CommunicationSocket.shared().onPresence = { user, isOnline, _ -> if (isOnline) online = user }
        compose.setContent { ConversationDetailScreen(id).Content() }
        shows("Trip") // the conversation loaded: its participants name the one typing

        runBlocking {
            // Alice opens a raw socket using the same header that identifies her over REST.
            alice.client.webSocket(SeldaroConfig.shared().getSocketEndPoint(), request = { header("X-User-Id", "alice") }) {
                waitFor("alice online for bob") { online == "alice" }
                // A TYPING event whose payload is the conversation id, sent as alice.
                send(Frame.Text("""{"event":"TYPING","payload":"$id"}"""))
                shows("Alice is typing")

                // Typing into bob's input should send a TYPING event that reaches alice's socket.
                compose.onNode(hasSetTextAction()).performTextInput("h")
                val typing = withTimeout(5_000) {
                    var text = ""
                    // Non-text frames read as empty, and other events are skipped until one
                    // mentions TYPING; withTimeout fails the test after 5 s.
                    while ("TYPING" !in text) text = (incoming.receive() as? Frame.Text)?.readText().orEmpty()
                    text
                }
                // The event must name bob as the typist and carry this conversation's id.
                assertTrue(typing.contains("\"userId\":\"bob\"") && typing.contains(id))
            }
        }
    }

    @Test
    fun mediaMessagesTakeTaps() {
        val tapped = mutableListOf<String>()
        compose.setContent {
            // Each card's id equals its content type, so the tap log shows which card answered.
            Column { listOf("FILE", "AUDIO", "IMAGE").forEach { MessageCard(Message(id = it, contentType = it), onClick = { m -> tapped += m.id }) } }
        }
        // Descriptions differ from the type names: the IMAGE card answers to "Media". The taps run
        // in the order the log is checked.
        listOf("File", "Audio", "Media").forEach { compose.onNodeWithContentDescription(it).performClick() }
        assertEquals(listOf("FILE", "AUDIO", "IMAGE"), tapped)
    }
}
