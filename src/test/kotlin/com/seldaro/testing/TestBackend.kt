package com.seldaro.testing

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.di.communicationModule
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.stub.server.StubState
import com.seldaro.stub.server.startStubServer
import io.ktor.server.engine.EmbeddedServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import java.io.File

/**
 * The stub server started in-process on a free port, the client pointed at it, a fresh local database, Koin started
 * with the program's [communicationModule], [user] signed in and the [known] users on the server. As a rule (outside
 * the compose rule, so screens leave first) it stops after the test; otherwise call [stop].
 */
class TestBackend(user: String, vararg known: SeldaroUser) : ExternalResource() {
    val state = StubState()
    private val server: EmbeddedServer<*, *> = startStubServer(0, state)
    val port: Int = runBlocking { server.engine.resolvedConnectors().first().port }

    init {
        System.setProperty("seldaro.port", port.toString())
        if (System.getProperty("seldaro.db") == null) {
            System.setProperty("seldaro.db", File.createTempFile("seldaro", ".db").apply { deleteOnExit() }.path)
        }
        known.forEach { state.users[it.id] = it }
        AuthHandler.shared().signIn(user)
        stopKoin()
        startKoin { modules(communicationModule) }
    }

    override fun after() = stop()

    fun stop() {
        CommunicationSocket.shared().shutdown()
        stopKoin()
        server.stop(0, 0)
    }
}

/** A user the server knows, with a phone number. */
val bob = SeldaroUser(id = "bob", name = "Bob", mobile = "+15551234")
