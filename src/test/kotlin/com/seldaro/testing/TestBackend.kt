package com.seldaro.testing

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.stub.server.StubState
import com.seldaro.stub.server.startStubServer
import io.ktor.server.engine.EmbeddedServer
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import java.io.File

/**
 * The stub server started in-process on a free port, the client pointed at it, a fresh local database, Koin started
 * with [modules], and [user] signed in. Call [stop] when done.
 */
class TestBackend(user: String, vararg modules: Module) {
    val state = StubState()
    private val server: EmbeddedServer<*, *> = startStubServer(0, state)
    val port: Int = runBlocking { server.engine.resolvedConnectors().first().port }

    init {
        System.setProperty("seldaro.port", port.toString())
        if (System.getProperty("seldaro.db") == null) {
            System.setProperty("seldaro.db", File.createTempFile("seldaro", ".db").apply { deleteOnExit() }.path)
        }
        AuthHandler.shared().signIn(user)
        stopKoin()
        startKoin { modules(modules.toList()) }
    }

    fun stop() {
        stopKoin()
        server.stop(0, 0)
    }
}
