package com.seldaro.communication.app

import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.testing.TestBackend
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.dsl.module
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SeldaroCommunicationTest {
    private lateinit var backend: TestBackend

    @Before
    fun start() {
        backend = TestBackend("alice", module {
            single { SeldaroCommunication() }
            single { CommunicationSocket() }
        })
    }

    @After
    fun stop() {
        SeldaroCommunication.shared().resetSession()
        backend.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun setupSandboxConnectsTheSocketBothWays() {
        val socket = CommunicationSocket.shared()
        val newMessage = CountDownLatch(1)
        socket.onNewMessage = { if (it == "c1") newMessage.countDown() }
        SeldaroCommunication.shared().setupSandbox("sid", "secret", "127.0.0.1")
        val handled = CountDownLatch(1)
        socket.on("NEW_MESSAGE") { payload -> if (payload?.contains("c1") == true) handled.countDown() }
        waitFor("connection") { backend.state.hub.isOnline("alice") }

        backend.state.hub.send(listOf("alice"), "NEW_MESSAGE", buildJsonObject { put("conversationId", JsonPrimitive("c1")) })
        assertTrue(newMessage.await(5, TimeUnit.SECONDS))
        assertTrue(handled.await(5, TimeUnit.SECONDS))

        socket.emitTyping("c1", true)
        waitFor("typing frame") { "alice" to "TYPING" in backend.state.hub.received }
    }

    @Test
    fun blankArgumentsThrowAndKeepTheSession() {
        val communication = SeldaroCommunication.shared()
        communication.setupSandbox("sid", "secret", "127.0.0.1")
        waitFor("connection") { backend.state.hub.isOnline("alice") }
        for (call in listOf<() -> Unit>(
            { communication.setupSandbox("", "secret", "127.0.0.1") },
            { communication.setupSandbox("sid", " ", "127.0.0.1") },
            { communication.setupSandbox("sid", "secret", "") },
        )) {
            val thrown = runCatching(call).exceptionOrNull()
            assertTrue(thrown is IllegalArgumentException)
        }
        assertEquals("sid", SeldaroCommunication.accountSid)
        assertTrue(backend.state.hub.isOnline("alice"))
    }

    @Test
    fun resetSessionShutsTheSocketDown() {
        SeldaroCommunication.shared().setupSandbox("sid", "secret", "127.0.0.1")
        waitFor("connection") { backend.state.hub.isOnline("alice") }
        SeldaroCommunication.shared().resetSession()
        waitFor("disconnect") { !backend.state.hub.isOnline("alice") }
        assertFalse(backend.state.hub.isOnline("alice"))
    }
}
