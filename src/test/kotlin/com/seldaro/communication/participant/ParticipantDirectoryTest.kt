/*
 * Tests the participant directory against the in-process stub backend. It covers how names from
 * the directory and the host's provider combine, how ids are fetched in batches and kept for a
 * time-to-live, and how a server without the route pauses fetching. The directory is built over a
 * network lambda that counts every call in fetches and a clock that reads the mutable now field.
 * The tests therefore move time by hand and count requests exactly.
 */
package com.seldaro.communication.participant

import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.config.ChatContext
import com.seldaro.communication.config.CommunicationConfig
import com.seldaro.communication.participant.directory.ChatParticipantDirectory
import com.seldaro.communication.participant.directory.ChatParticipantNetwork
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.participant.resolver.ParticipantProvider
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.testing.TestBackend
import com.seldaro.testing.bob
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class ParticipantDirectoryTest {
    /**
     * Signs in "amy" and puts only bob on the server, so bob is the only id the server can name.
     */
    @get:Rule val backend = TestBackend("amy", bob)
    /**
     * Fake clock for the directory, starting at zero; tests add TTL or backoff amounts to cross
     * those boundaries exactly.
     */
    private var now = 0L
    /**
     * Bumped each time the network lambda is invoked; the assertions treat each bump as one
     * request (451 ids give 3).
     */
    private var fetches = 0
    /**
     * Built on first use, which happens inside a test body, after the backend rule has started the
     * stub server.
     */
    private val directory by lazy { ChatParticipantDirectory(ChatParticipantNetwork({ fetches++; seldaroClient }), { now }) }

    @Test
    fun namesResolveThroughTheDirectoryAndTheHostsProviderAnswersTheRest() {
        // Lists nobody and names any user "Host's <id>", so a returned name shows whether the host
        // or the server answered.
        val host = object : ParticipantProvider {
            override suspend fun loadAvailable(context: ChatContext, referenceId: String) = emptyList<Participant>()
            override suspend fun resolve(userId: String) = Participant(userId, "Host's $userId")
        }
        SeldaroCommunication.shared().setupSandbox("sid", "secret", "127.0.0.1", CommunicationConfig(participantProvider = host, enableRealtime = false))
        // After setup, the config's provider answers bob with the server's name "Bob" and zed,
        // unknown to the server, with the host's name.
        val provider = SeldaroCommunication.shared().config.participantProvider!!
        runBlocking {
            assertEquals(Participant("bob", "Bob"), provider.resolve("bob"))
            assertEquals(Participant("zed", "Host's zed"), provider.resolve("zed"))
        }
        // Resolving bob through the provider leaves his entry in the shared directory's profiles,
        // marked not online.
        assertFalse(ChatParticipantDirectory.shared().profiles.value.getValue("bob").isOnline)
    }

    @Test
    fun idsAreFetchedInBatchesOf200AndKeptForTheTtl() = runBlocking {
        // 450 unknown ids plus bob make 451; in batches of 200 that is 200, 200 and 51, so three
        // fetches.
        val ids = List(450) { "u$it" } + "bob"
        assertEquals(setOf("bob"), directory.resolve(ids).keys)
        assertEquals(3, fetches)
        // Within the TTL nothing is fetched again, not even the 450 ids the server could not name.
        directory.resolve(ids)
        assertEquals(3, fetches)
        // Setting now to exactly TTL_MILLIS already expires the entries, so this lookup for bob
        // costs one fetch.
        now += ChatParticipantDirectory.TTL_MILLIS
        assertEquals("Bob", directory.resolve(listOf("bob")).getValue("bob").displayName)
        assertEquals(4, fetches)
    }

    @Test
    fun aMissingRouteStopsTheFetchesForFiveMinutes() {
        // A Netty server with no routes on a free port, so every request to it finds no route.
        val routeless = embeddedServer(Netty, port = 0, host = "127.0.0.1") {}.start()
        // Points the client at the routeless server in place of the stub port the backend rule
        // set.
        System.setProperty("seldaro.port", runBlocking { routeless.engine.resolvedConnectors().first().port }.toString())
        try {
            runBlocking {
                // The first batch hits the missing route and the directory stops: one fetch for
                // 451 ids and an empty result.
                assertTrue(directory.resolve(List(450) { "u$it" } + "bob").isEmpty())
                assertEquals(1, fetches)
                // The stub is reachable again, but the backoff still holds.
                System.setProperty("seldaro.port", backend.port.toString())
                // One millisecond short of the backoff, lookups return empty without fetching.
                now += ChatParticipantDirectory.ROUTE_MISSING_BACKOFF_MILLIS - 1
                assertTrue(directory.resolve(listOf("bob")).isEmpty())
                assertEquals(1, fetches)
                // At exactly the backoff's end, fetching resumes and bob resolves.
                now += 1
                assertEquals(setOf("bob"), directory.resolve(listOf("bob")).keys)
                assertEquals(2, fetches)
            }
        } finally {
            // Restores the stub port and stops the routeless server even when an assertion fails.
            System.setProperty("seldaro.port", backend.port.toString())
            routeless.stop(0, 0)
        }
    }
}
