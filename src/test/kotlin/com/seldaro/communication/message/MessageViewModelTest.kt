/*
 * Tests MessageViewModel and its legacy counterpart against the stub server. Each test starts its
 * own backend through startChat and picks who is signed in. stop() clears every view model made by
 * vm() and then stops the backend, so each test must assign backend or the cleanup throws. Peers
 * alice and bob put data on the server and check it from the other side. The tests cover offline
 * retry, idempotent sends, paging, search, read receipts, deletes, edits and media.
 */
package com.seldaro.communication.message

import com.seldaro.communication.config.CommunicationConfig
import com.seldaro.communication.conversation.Peer
import com.seldaro.communication.conversation.handler.ConversationHandler
import com.seldaro.communication.conversation.startChat
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.communication.message.model.PendingMessageState
import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.communication.message.viewModel.MessageViewModel
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.UpdateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.UpdateConversationResponse
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.feature.chat.message.network.MarkReadRequest
import com.seldaro.core.feature.chat.message.network.UpdateMessageRequest
import com.seldaro.core.feature.chat.message.network.UpdateMessageResponse
import com.seldaro.testing.TestBackend
import com.seldaro.testing.await
import com.seldaro.testing.waitFor
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageViewModelTest {
    private lateinit var backend: TestBackend
    private val vms = mutableListOf<MessageViewModel>()
    private val alice = Peer("alice")
    private val bob = Peer("bob")

    @After
    fun stop() {
        vms.forEach { it.onCleared() }
        backend.stop()
    }

    private fun vm() = MessageViewModel().also { vms += it }

    private fun MessageViewModel.contents() = allMessages.value.map { it.content }

    @Test
    fun failedSendStaysPendingAndGoesOutOnceOnReconnect() {
        backend = startChat("bob")
        // Bob is not a participant in this conversation, so his send fails.
        val id = alice.direct("carol")
        val vm = vm()

        assertNull(await { vm.create(id, "let me in", it) })
        // The refused send stays in the pending list, marked FAILED.
        assertEquals(PendingMessageState.FAILED, vm.pending.value.single().state)

        // Adding bob as a participant lets the retry succeed.
        alice.post<UpdateConversationRequest, UpdateConversationResponse>("api/chat/conversation/update", UpdateConversationRequest(id, participants = "alice,carol,bob"))
        // Invoking the socket's reconnect callback directly stands in for a real reconnect; the
        // pending message is retried.
        CommunicationSocket.shared().onReconnected!!.invoke()
        waitFor("the retried send") { vm.pending.value.isEmpty() }
        waitFor("the sent message shown") { vm.contents() == listOf("let me in") }

        // The server answers a repeated key with the first message instead of a second one.
        assertEquals("let me in", alice.messages(id).single().content)
        // The same key "k1" is used twice.
        val request = CreateMessageRequest("bob", id, 1, "again", "TEXT", "k1")
        fun resend() = await<Message?> { done -> runBlocking { MessageNetwork.shared().createMessage(request, "k1") { done(it?.payload) } } }!!
        assertEquals(resend().id, resend().id)
        // Two messages: "let me in" plus a single "again".
        assertEquals(2, alice.messages(id).size)
    }

    @Test
    fun historyPagesOlderAcrossTiesUntilTheStart() {
        // Pages of 3 let six messages span exactly two pages.
        backend = startChat("bob", CommunicationConfig(messagePageSize = 3))
        val id = alice.direct("bob")
        // m1 to m3 share timestamp 1001, so paging must not skip or repeat them across the page
        // boundary.
        listOf(1000L, 1001, 1001, 1001, 1002, 1003).forEachIndexed { i, at -> alice.send(id, "m$i", at) }
        val vm = vm()

        vm.retrieve(id)
        waitFor("the newest page") { vm.allMessages.value.size == 3 }
        // The newest messages come first: m5, then m4.
        assertEquals(listOf("m5", "m4"), vm.contents().take(2))
        vm.loadOlder(id)
        waitFor("the second page") { vm.allMessages.value.size == 6 }
        // A third load finds nothing older; the sleep gives it time to add duplicates if it were
        // going to.
        vm.loadOlder(id)
        Thread.sleep(300)
        assertEquals(listOf(1003L, 1002, 1001, 1001, 1001, 1000), vm.allMessages.value.map { it.messageId })
        // Six distinct ids confirm that no message was loaded twice.
        assertEquals(6, vm.allMessages.value.map { it.id }.distinct().size)

        // A search narrows the thread; a shorter query widens it again.
        vm.performSearch("m5")
        waitFor("one match") { vm.contents() == listOf("m5") }
        // "m" matches every message, so the whole thread comes back.
        vm.performSearch("m")
        waitFor("the whole thread again") { vm.allMessages.value.size == 6 }
    }

    @Test
    fun legacyViewModelSendsApartStaysOnItsConversationAndWidensItsSearch() {
        backend = startChat("alice")
        val id = bob.direct("alice")
        val other = bob.direct("carol")
        bob.send(other, "elsewhere")
        // The legacy view model is cleared by hand at the end, as it is not in vms.
        val vm = com.seldaro.communication.message.viewModel.legacy.MessageViewModel()

        // Two sends within one second are two messages.
        await { vm.create(id, "apple pie", it) }!!
        await { vm.create(id, "apple tart", it) }!!
        // Both sends are stored even though they happen within the same second.
        assertEquals(listOf("apple pie", "apple tart"), bob.messages(id).map { it.content }.sorted())

        await<Unit> { done -> vm.retrieve(id) { done(Unit) } }
        waitFor("the thread") { vm.allMessages.value.size == 2 }
        // Lets the reloads started by the sends finish before the checks.
        Thread.sleep(300) // the reloads the sends started
        // A message arriving in another conversation must not switch the view to it.
        vm.onNewMessageReceived(other)
        vm.performSearch("apple t")
        waitFor("one match") { vm.allMessages.value.map { it.content } == listOf("apple tart") }
        // An empty query brings back the whole thread.
        vm.performSearch("")
        waitFor("the thread again") { vm.allMessages.value.map { it.content }.sorted() == listOf("apple pie", "apple tart") }
        vm.onCleared()
    }

    @Test
    fun readReceiptsReachTheSenderAndUnreadCountsDrop() {
        backend = startChat("alice")
        val id = bob.direct("alice")
        val vm = vm()
        val sent = await { vm.create(id, "did you see this?", it) }!!

        // Bob marks the conversation read; the sender sees the receipt live.
        bob.post<MarkReadRequest, JsonObject>("api/chat/message/markRead", MarkReadRequest(id, null))
        waitFor("the read receipt") { vm.allMessages.value.singleOrNull { it.id == sent.id }?.isRead == 1 }

        bob.send(id, "yes")
        bob.send(id, "twice")
        val inbox = ConversationViewModel()
        inbox.retrieve()
        // The inbox counts bob's two new messages as unread.
        waitFor("two unread") { ConversationHandler.shared().getUnreadCount(Conversation(id = id)) == 2 }
        vm.retrieve(id)
        // Opening the thread marks bob's messages read on the server.
        waitFor("bob's messages read on the server") { bob.messages(id).filter { it.userId == "bob" }.all { it.isRead == 1 } }
        vm.onCleared()
        inbox.retrieve()
        Thread.sleep(300)
        // After a reload, the unread count for the conversation drops to 0.
        assertEquals(0, ConversationHandler.shared().getUnreadCount(Conversation(id = id)))
        inbox.onCleared()
    }

    @Test
    fun deletesReachBothSidesAndOnlyTheSenderEdits() {
        backend = startChat("alice")
        val id = bob.direct("alice")
        val vm = vm()
        val mine = await { vm.create(id, "typo", it) }!!
        val theirs = bob.send(id, "oops")
        vm.retrieve(id)
        waitFor("both messages") { vm.allMessages.value.size == 2 }

        vm.delete(mine.id)
        waitFor("my delete") { vm.contents() == listOf("oops") }
        // Bob deletes his own message with a raw JSON body; alice's view drops it live.
        bob.post<JsonObject, JsonObject>("api/chat/message/delete", JsonObject(mapOf("id" to JsonPrimitive(theirs.id))))
        waitFor("their delete, live") { vm.allMessages.value.isEmpty() }
        assertTrue(bob.messages(id).isEmpty())

        val kept = await { vm.create(id, "helo", it) }!!
        // The edit is made by the sender, alice, through the network layer.
        val edited = await<UpdateMessageResponse?> { done -> runBlocking { MessageNetwork.shared().updateMessage(UpdateMessageRequest(kept.id, "hello"), done) } }
        assertEquals("hello", edited!!.payload!!.content)
        // Bob is not the sender, so his edit gets status "ERROR" and the text is unchanged.
        assertEquals("ERROR", bob.post<UpdateMessageRequest, UpdateMessageResponse>("api/chat/message/update", UpdateMessageRequest(kept.id, "hacked")).status)
        assertEquals(listOf("hello"), bob.messages(id).map { it.content })
    }

    @Test
    fun mediaIsUploadedThenSentAsItsUrlAndEmptyMediaIsRefused() {
        backend = startChat("alice")
        val id = bob.direct("alice")
        val vm = vm()
        val picture = byteArrayOf(1, 2, 3, 4)

        // The bytes are uploaded first; the message content is the file's URL.
        val sent = await { vm.sendMedia(id, "IMAGE", picture, "image/png", "a.png", callBack = it) }!!
        assertEquals("IMAGE", sent.contentType)
        // Fetching that URL returns the original bytes.
        assertArrayEquals(picture, runBlocking { bob.client.get(sent.content).body<ByteArray>() })
        waitFor("the media message for bob") { bob.messages(id).map { it.id } == listOf(sent.id) }

        // Empty bytes are refused with null.
        assertNull(await { vm.sendMedia(id, "IMAGE", ByteArray(0), "image/png", "empty.png", callBack = it) })
        @Suppress("DEPRECATION")
        assertNull(await { vm.sendMedia(id, "IMAGE", "", "b.png", callBack = it) })
        // Bob still sees only the one media message.
        assertEquals(1, bob.messages(id).size)
    }
}
