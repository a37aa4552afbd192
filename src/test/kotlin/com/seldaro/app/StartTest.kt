/*
 * Starts the program against a test backend and checks its first screen and that each tab of the
 * bar opens its screen. It also checks that call screens close when the other side ends or
 * declines the call.
 */
package com.seldaro.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import com.seldaro.communication.conversation.Peer
import com.seldaro.communication.navigation.route.CommunicationNavRoute
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.EndCallResponse
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallResponse
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.navigation.navigator.AppNavigator
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.websocket.Frame
import kotlinx.coroutines.runBlocking
import com.seldaro.testing.TestBackend
import com.seldaro.testing.showApp
import com.seldaro.testing.waitFor
import com.seldaro.testing.waitForText
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.stopKoin

/** Issue 9: the program starts on the conversation list, and every tab of its bar opens its screen. */
class StartTest {
    /**
     * Order 0 makes the backend the outer rule: up before the compose rule, down after it.
     */
    @get:Rule(order = 0) val backend = TestBackend("alice", SeldaroUser(id = "alice", name = "Alice Moreau"))
    @get:Rule(order = 1) val compose = createComposeRule()

    /** The program as its main() starts it, showing its window content. */
    private fun start() {
        // Stops any Koin container left running, so the start builds its own.
        stopKoin()
        startCommunication()
        // The UI is shown only once the user's socket has reached the backend.
        waitFor("alice online") { backend.state.hub.isOnline("alice") }
        compose.showApp()
    }

    @Test
    fun theStartShowsTheChatsAndEachTabItsScreen() {
        start()
        compose.waitForText("Start New Conversation")
        val shows = mapOf(
            "Chats" to "Start New Conversation", "Contacts" to "Create contact", "Feed" to "Colleague", "Events" to "All Events",
            "Tasks" to "All Tasks", "Work" to "Find Work", "Profile" to "Alice Moreau",
        )
        // Every tab but the first, then the first one last, so leaving it and returning to it is
        // checked too: tabs A, B, C are visited B, C, A.
        for (tab in topLevelRoutes.drop(1) + topLevelRoutes[0]) {
            // Selectable narrows the match to the bar item, not other text with the same label.
            compose.onNode(isSelectable() and hasText(tab.label)).performClick()
            compose.waitForText(shows.getValue(tab.label))
        }
    }

    /** Issue 14: a ring that its caller ends closes the ringing screen; a call that its callee declines closes the in-call screen. */
    @Test
    fun anEndedOrDeclinedCallClosesItsScreen() {
        start()
        val bob = Peer("bob")
        fun ring(from: Peer, to: String) =
            from.post<InitiateCallRequest, InitiateCallResponse>("api/chat/call/create", InitiateCallRequest(from.user, to, "AUDIO", "c1")).payload!!.id

        val ringing = ring(bob, "alice")
        compose.waitForText("Accept")
        bob.post<EndCallRequest, EndCallResponse>("api/chat/call/end", EndCallRequest(ringing))
        compose.waitForText("Accept", present = false)

        val call = ring(Peer("alice"), "bob")
        // The caller is sent straight to the in-call screen; runOnIdle runs the navigation on the
        // UI thread.
        compose.runOnIdle { AppNavigator.shared().navigate(CommunicationNavRoute.inCall, NavArgs(conversationId = call)) }
        compose.waitForText("Waiting for others", substring = true)
        runBlocking {
            // A raw second connection as bob sends the decline frame; the session closes when the
            // block returns.
            bob.client.webSocket(SeldaroConfig.shared().getSocketEndPoint(), request = { header("X-User-Id", "bob") }) {
                send(Frame.Text("""{"event":"CALL_DECLINED","payload":{"callId":"$call"}}"""))
            }
        }
        compose.waitForText("Waiting for others", present = false, substring = true)
    }
}
