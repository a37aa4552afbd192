/*
 * Drives calls end to end against a test backend. The program's shared socket plays bob, and extra
 * socket clients play alice or carol, each made the REST caller by signing it in. Tests ring,
 * accept, decline and end calls through the view models and screens. They then check what the
 * other side sees through its socket callbacks and room tracks, and the call status the server
 * stores. Signing back in as bob before bob's screens act keeps their REST calls on his id.
 */
package com.seldaro.communication.call

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.call.client.CallConnectionState
import com.seldaro.communication.call.client.TrackKind
import com.seldaro.communication.call.network.CallNetwork
import com.seldaro.communication.call.ui.CallScreen
import com.seldaro.communication.call.ui.InCallScreen
import com.seldaro.communication.call.ui.IncomingCallScreen
import com.seldaro.communication.call.viewModel.CallViewModel
import com.seldaro.communication.call.viewModel.InCallViewModel
import com.seldaro.communication.conversation.repository.ConversationRepository
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.feature.chat.call.model.Call
import com.seldaro.core.feature.chat.call.model.CallStatus
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.network.socket.SeldaroSocketClient
import com.seldaro.testing.TestBackend
import com.seldaro.testing.waitFor
import com.seldaro.testing.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import com.seldaro.core.di.SeldaroKoin
import java.util.concurrent.atomic.AtomicReference

/** Bob is the program (its socket, screens and view models); alice calls from a second client. */
class CallTest {
    /**
     * Order 0 sets the backend up before the compose rule.
     */
    @get:Rule(order = 0) val backend = TestBackend("bob")
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Sockets made by connect; stop shuts each down so no second user stays online into the next
     * test.
     */
    private val clients = mutableListOf<CommunicationSocket>()
    /**
     * Call id, caller id and call type of the latest ring to bob, null until one arrives; atomic
     * because the socket thread writes it while the test polls.
     */
    private val incoming = AtomicReference<List<String>?>()

    @Before
    fun start() {
        CommunicationSocket.shared().apply {
            setup()
            // What the program's start does with a ring: open chat/incoming-call/ for the call.
            onCallIncoming = { callId, callerId, callType -> incoming.set(listOf(callId, callerId, callType)) }
        }
        waitFor("bob online") { backend.state.hub.isOnline("bob") }
        // A conversation c1 with both users, for the calls to ring in.
        val conversation = Conversation(id = "c1", userId = "alice", participants = "alice,bob")
        runBlocking { SeldaroKoin.get<ConversationRepository>().emitAllConversations(arrayListOf(conversation)) }
    }

    @After
    fun stop() = clients.forEach { it.shutdown() }

    private fun waitForText(text: String) = compose.waitForText(text, substring = true)

    /** Signs [user] in and connects a second socket as that user. REST goes as whoever is signed in. */
    private fun connect(user: String): CommunicationSocket {
        // REST reads the user id on each request and the socket reads it on each connection, so
        // this new socket connects as that user.
        AuthHandler.shared().signIn(user)
        // A separate client, not the shared one, so the shared socket keeps bob's connection.
        return CommunicationSocket(SeldaroSocketClient()).also {
            clients += it
            it.setup()
            waitFor("$user online") { backend.state.hub.isOnline(user) }
        }
    }

    /** Alice, signed in, rings bob in c1 and joins the call's room; bob is signed in again once the ring reached him. */
    private fun aliceRings(socket: CommunicationSocket): Pair<Call, InCallViewModel> {
        val ring = AtomicReference<Call?>()
        // Posted while alice is signed in, so the ring comes from her.
        CallViewModel(socket).startCall("c1", "AUDIO") { ring.set(it) }
        waitFor("the ring") { ring.get() != null }
        val room = InCallViewModel(socket = socket).apply { join(ring.get()!!.id) }
        waitFor("alice's microphone published") { room.localTracks.value.isNotEmpty() }
        // Order matters: alice stays signed in until her track is published, then bob takes the
        // REST identity back.
        AuthHandler.shared().signIn("bob")
        waitFor("CALL_INCOMING") { incoming.get() != null }
        return ring.get()!! to room
    }

    /**
     * Calls stored for a user; a failed fetch fails the test, and a missing payload reads as none.
     */
    private fun history(user: String) =
        runBlocking { CallNetwork.shared().retrieveAsync(FetchCallRequest(user)) }.getOrThrow().payload.orEmpty()

    @Test
    fun aRingReachesTheCalleeWhoAcceptsAndBothSeeEachOther() {
        val (ring, aliceRoom) = aliceRings(connect("alice"))
        // The ring reached bob with its id, the caller and the type.
        assertEquals(listOf(ring.id, "alice", "AUDIO"), incoming.get())

        compose.setContent { IncomingCallScreen(roomId = incoming.get()!![0]).Content() }
        compose.onNodeWithText("Accept").performClick()
        waitForText("alice")
        waitFor("alice sees bob") { aliceRoom.remoteTracks.value.any { it.participantId == "bob" } }
        assertEquals(CallConnectionState.CONNECTED, aliceRoom.connectionState.value)
        // single: exactly one call on bob's record, now ongoing.
        assertEquals(CallStatus.ONGOING, history("bob").single().status)
    }

    @Test
    fun declineTellsTheCallerAndEndsTheRing() {
        val alice = connect("alice")
        val declined = AtomicReference<String?>()
        alice.onCallDeclined = { declined.set(it) }
        val (ring, _) = aliceRings(alice)

        compose.setContent { IncomingCallScreen(roomId = ring.id).Content() }
        compose.onNodeWithContentDescription("Decline").performClick()
        // Alice's socket gets the decline with the ring's id.
        waitFor("CALL_DECLINED") { declined.get() == ring.id }
        assertEquals(CallStatus.DECLINED, history("bob").single().status)
    }

    @Test
    fun theCallScreenRingsTheConversationAndEndsTheCall() {
        val alice = connect("alice")
        val ended = AtomicReference<String?>()
        alice.onCallEnded = { ended.set(it) }
        val aliceRang = AtomicReference<String?>()
        // Only a ring whose caller is bob is recorded.
        alice.onCallIncoming = { callId, callerId, _ -> if (callerId == "bob") aliceRang.set(callId) }
        AuthHandler.shared().signIn("bob")

        compose.setContent { CallScreen("c1").Content() }
        compose.onNodeWithText("Voice call").performClick()
        waitFor("alice rung") { aliceRang.get() != null }
        // Bob's screen shows the call ringing while alice has not answered.
        waitForText("AUDIO call · RINGING")
        compose.onNodeWithText("End call").performClick()
        // Ending the ring reaches alice as CALL_ENDED with the same call id.
        waitFor("CALL_ENDED") { ended.get() == aliceRang.get() }
        // Nobody answered: the history shows the call as missed.
        waitForText("AUDIO - MISSED")
    }

    @Test
    fun inCallControlsReachTheOtherParticipant() {
        // Muted before her microphone is published: the track goes out muted.
        val aliceRoom = InCallViewModel(socket = connect("alice")).apply { join("room-1"); toggleMute() }
        waitFor("alice in the room") { aliceRoom.localTracks.value.isNotEmpty() }
        assertTrue(aliceRoom.localTracks.value.single().isMuted)
        AuthHandler.shared().signIn("bob")

        compose.setContent { InCallScreen("room-1").Content() }
        waitForText("alice")
        waitFor("alice hears bob") { aliceRoom.remoteTracks.value.any { it.participantId == "bob" } }
        // Each control on bob's screen must show on alice's side: video on adds a video track, and
        // video off removes it.
        compose.onNodeWithContentDescription("Turn video on").performClick()
        waitFor("bob's video") { aliceRoom.remoteTracks.value.any { it.kind == TrackKind.VIDEO } }
        compose.onNodeWithContentDescription("Mute").performClick()
        // Mute flips the button to Unmute; only the label is checked, not alice's side.
        compose.onNodeWithContentDescription("Unmute").assertExists()
        compose.onNodeWithContentDescription("Turn video off").performClick()
        waitFor("bob's video gone") { aliceRoom.remoteTracks.value.none { it.kind == TrackKind.VIDEO } }
        compose.onNodeWithContentDescription("Hang up").performClick()
        // Hanging up takes all of bob's tracks off alice's side.
        waitFor("bob gone") { aliceRoom.remoteTracks.value.isEmpty() }
    }

    @Test
    fun aParticipantWhoDisconnectsLeavesWithTheirTracksAndUnknownTracksAreLeftOut() {
        val carol = connect("carol")
        val carolRoom = InCallViewModel(socket = carol).apply { join("room-2") }
        waitFor("carol in the room") { carolRoom.localTracks.value.isNotEmpty() }
        AuthHandler.shared().signIn("bob")
        // Bob joins with the view model built without a socket argument.
        val room = InCallViewModel().apply { join("room-2") }
        waitFor("bob hears carol") { room.remoteTracks.value.any { it.participantId == "carol" } }

        // A track the server cannot subscribe to is left out; the frames after it are still handled.
        val bogus = buildJsonObject {
            // From a participant and remote session the room does not know.
            listOf("roomId" to "room-2", "participantId" to "dave", "remoteSessionId" to "nope", "trackId" to "t0", "kind" to "video")
                .forEach { (k, v) -> put(k, JsonPrimitive(v)) }
        }
        backend.state.hub.send(listOf("bob"), "CALL_TRACK_PUBLISHED", bogus)
        // Carol's socket closes without leaving the room; her participant and tracks must still
        // go.
        carol.shutdown()
        waitFor("carol left") { room.participants.value.isEmpty() && room.remoteTracks.value.isEmpty() }
        room.leave()
        // leave ends in CLOSED with no room id.
        waitFor("closed") { room.connectionState.value == CallConnectionState.CLOSED && room.roomId.value == null }
    }

    @Test
    fun joinWithoutASessionFailsAndPublishesNothing() {
        // An empty room id: join fails and publishes no track.
        val room = InCallViewModel().apply { join("") }
        waitFor("failed") { room.connectionState.value == CallConnectionState.FAILED }
        assertTrue(room.localTracks.value.isEmpty())
        // Mute still toggles locally with no room.
        room.toggleMute()
        assertTrue(room.isMuted.value)
    }
}
