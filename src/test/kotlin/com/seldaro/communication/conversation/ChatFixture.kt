/*
 * Sets up chat tests around the in-process stub server. startChat brings the server up for one
 * signed-in user, configures the communication singleton and waits until that user's socket is
 * registered. Peer plays any other user by calling the same server's REST endpoints with its own
 * HTTP client, so a test can create conversations and messages from the other side. namingProvider
 * gives each participant a display name built from the id, which lets tests look for names such as
 * "Alice" on screen. Peer builds each URL from SeldaroConfig only when it posts, so its calls work
 * once the backend is running.
 */
package com.seldaro.communication.conversation

import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.config.ChatContext
import com.seldaro.communication.config.CommunicationConfig
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.participant.resolver.ParticipantProvider
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.chat.conversation.network.CreateConversationResponse
import com.seldaro.core.feature.chat.conversation.network.DirectConversationRequest
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.feature.chat.message.network.CreateMessageResponse
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageResponse
import com.seldaro.core.network.AppJson
import com.seldaro.testing.TestBackend
import com.seldaro.testing.waitFor
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import java.util.UUID

/** Names every user after their id ("alice" → "Alice"). */
val namingProvider = object : ParticipantProvider {
    // Offers no candidates for any context, so participants come only from resolve.
    override suspend fun loadAvailable(context: ChatContext, referenceId: String) = emptyList<Participant>()
    // Only the first character is upper-cased: "alice" becomes "Alice", and an empty id stays
    // empty.
    override suspend fun resolve(userId: String) = Participant(userId, userId.replaceFirstChar { it.uppercase() })
}

/** [user] signed in with the socket connected; the stub server in-process. */
fun startChat(user: String, config: CommunicationConfig = CommunicationConfig(participantProvider = namingProvider)): TestBackend =
    TestBackend(user).also {
        // Runs only after TestBackend has been constructed, so setup points the communication
        // layer at the stub server that was just started.
        SeldaroCommunication.shared().setup("sid", "secret", config)
        // Polls the server's hub rather than the client, so this passes only once the server has
        // registered the socket for user.
        waitFor("$user online") { it.state.hub.isOnline(user) }
    }

/** Another user, talking to the stub server with a plain client of its own. */
class Peer(val user: String) {
    /**
     * Uses AppJson for content negotiation, so bodies use the app's serializer. WebSockets lets a
     * test open a raw socket as this user.
     */
    val client = HttpClient(CIO) {
        install(ContentNegotiation) { json(AppJson.json) }
        install(WebSockets)
    }

    /**
     * Blocks the calling thread until the response body is decoded as T. The X-User-Id header
     * names the caller to the stub server. Reified type parameters let the JSON plugin handle B
     * and T without passing classes.
     */
    inline fun <reified B : Any, reified T> post(path: String, body: B): T = runBlocking {
        client.post(SeldaroConfig.shared().getRestApiEndPointFor(path)) {
            header("X-User-Id", user)
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()
    }

    /**
     * Returns the id of the direct conversation with other. payload!! throws if the server answers
     * without one.
     */
    fun direct(other: String): String =
        post<DirectConversationRequest, CreateConversationResponse>("api/chat/conversation/direct", DirectConversationRequest(other)).payload!!.id

    /**
     * The default messageId is the current time in whole seconds, so two sends within one second
     * share it unless the caller passes ids. For example, 1_700_000_000_999 ms gives
     * 1_700_000_000. Each call gets a fresh random UUID.
     */
    fun send(conversationId: String, text: String, messageId: Long = System.currentTimeMillis() / 1000): Message =
        post<CreateMessageRequest, CreateMessageResponse>(
            "api/chat/message/create",
            CreateMessageRequest(user, conversationId, messageId, text, "TEXT", UUID.randomUUID().toString()),
        ).payload!!

    /**
     * Reads the thread as this user sees it on the server. Tests poll it to check what actually
     * reached the server.
     */
    fun messages(conversationId: String): List<Message> =
        post<FetchMessageRequest, FetchMessageResponse>("api/chat/message/retrieve", FetchMessageRequest(user, conversationId)).payload
}
