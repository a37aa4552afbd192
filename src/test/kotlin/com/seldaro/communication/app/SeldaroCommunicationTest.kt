/*
 * Tests setupSandbox against a test backend. It must connect the shared socket for both receiving
 * and sending, and blank arguments must throw without ending a running session. resetSession must
 * take the socket offline.
 */
package com.seldaro.communication.app

import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.testing.TestBackend
import com.seldaro.testing.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SeldaroCommunicationTest {
    @get:Rule val backend = TestBackend("alice")

    @Test
    fun setupSandboxConnectsTheSocketBothWays() {
        val socket = CommunicationSocket.shared()
        val newMessage = CountDownLatch(1)
        // Set before setupSandbox, while the on listener below is added after it; one pushed frame
        // must reach both.
        socket.onNewMessage = { if (it == "c1") newMessage.countDown() }
        SeldaroCommunication.shared().setupSandbox("sid", "secret", "127.0.0.1")
        val handled = CountDownLatch(1)
        socket.on("NEW_MESSAGE") { payload -> if (payload?.contains("c1") == true) handled.countDown() }
        waitFor("connection") { backend.state.hub.isOnline("alice") }

        // The backend pushes a NEW_MESSAGE with conversation c1 to the user.
        backend.state.hub.send(listOf("alice"), "NEW_MESSAGE", buildJsonObject { put("conversationId", JsonPrimitive("c1")) })
        assertTrue(newMessage.await(5, TimeUnit.SECONDS))
        assertTrue(handled.await(5, TimeUnit.SECONDS))

        socket.emitTyping("c1", true)
        // The typing frame must arrive at the backend from this user.
        waitFor("typing frame") { "alice" to "TYPING" in backend.state.hub.received }
    }

    @Test
    fun blankArgumentsThrowAndKeepTheSession() {
        val communication = SeldaroCommunication.shared()
        communication.setupSandbox("sid", "secret", "127.0.0.1")
        waitFor("connection") { backend.state.hub.isOnline("alice") }
        // An empty first, a whitespace-only second and an empty third argument, each alone.
        for (call in listOf<() -> Unit>(
            { communication.setupSandbox("", "secret", "127.0.0.1") },
            { communication.setupSandbox("sid", " ", "127.0.0.1") },
            { communication.setupSandbox("sid", "secret", "") },
        )) {
            val thrown = runCatching(call).exceptionOrNull()
            assertTrue(thrown is IllegalArgumentException)
        }
        // The session from the first call is kept: account still set, socket still online.
        assertEquals("sid", SeldaroCommunication.accountSid)
        assertTrue(backend.state.hub.isOnline("alice"))
    }

    @Test
    fun resetSessionShutsTheSocketDown() {
        SeldaroCommunication.shared().setupSandbox("sid", "secret", "127.0.0.1")
        waitFor("connection") { backend.state.hub.isOnline("alice") }
        SeldaroCommunication.shared().resetSession()
        // Polls until the backend sees the user gone.
        waitFor("disconnect") { !backend.state.hub.isOnline("alice") }
        assertFalse(backend.state.hub.isOnline("alice"))
    }
}
