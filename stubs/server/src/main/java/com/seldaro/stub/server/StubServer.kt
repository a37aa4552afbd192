// Stand-in for the product's backend, which can't be had: a small in-memory server with the REST endpoints the
// module calls and a WebSocket (`/socket`) for the realtime frames. Every state lives in memory and ends with it.
package com.seldaro.stub.server

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.network.AppJson
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.header
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.contentType
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import com.seldaro.core.constant.SeldaroConfig

/** Header the client sends with the signed-in user's id. */
const val USER_HEADER = "X-User-Id"

/** The caller, as the client names it. */
fun ApplicationCall.callerId(): String = request.header(USER_HEADER).orEmpty()

/** Answers the `{status, message, payload}` envelope the client reads. */
suspend fun ApplicationCall.respondEnvelope(payload: JsonElement = JsonNull, status: HttpStatusCode = HttpStatusCode.OK, message: String = "") =
    respondText(
        buildJsonObject {
            put("status", JsonPrimitive(if (status.value in 200..299) "SUCCESS" else "ERROR"))
            put("message", JsonPrimitive(message))
            put("payload", payload)
        }.toString(),
        ContentType.Application.Json,
        status,
    )

/** The server's state: who is connected, and what each feature stores. */
class StubState {
    val hub = Hub()

    /** Results of requests already answered, by caller and Idempotency-Key. */
    private val answered = ConcurrentHashMap<String, Any>()

    /** Runs [block] once per caller and [key]; a repeated key gets the first result. A blank key always runs. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> once(caller: String, key: String?, block: () -> T): T =
        if (key.isNullOrBlank()) block() else answered.computeIfAbsent("$caller|$key") { block() } as T

    val media = ConcurrentHashMap<String, Pair<ContentType, ByteArray>>()

    /** The entity each stored file is attached to, by file id (the upload's `entityId`, or the post that took it). */
    val mediaEntities = ConcurrentHashMap<String, String>()

    /**
     * The users the server knows: those of the `seldaro.stub.users` setting (`id:Name:+phone` entries split by `;`),
     * and every user named to [user].
     */
    val users = ConcurrentHashMap<String, SeldaroUser>().apply {
        SeldaroConfig.setting("seldaro.stub.users", "").split(';')
            .map { it.split(':') }.filter { it[0].isNotBlank() }
            .forEach { parts -> put(parts[0], SeldaroUser(id = parts[0], name = parts.getOrElse(1) { parts[0] }, mobile = parts.getOrElse(2) { "" })) }
    }

    /** The user [id], registered on first sight. */
    fun user(id: String): SeldaroUser = users.computeIfAbsent(id) { SeldaroUser(id = it, name = it) }
}

/** The endpoints of every feature; each feature adds its routes here. */
fun Route.stubRoutes(state: StubState) {
    socketRoutes(state)
    mediaRoutes(state)
    callRoutes(state)
    feedRoutes(state)
    profileRoutes(state)
    eventRoutes(state)
    jobRoutes(state)
    ChatStore().let { chat -> conversationRoutes(state, chat); messageRoutes(state, chat) }
    contactRoutes(state)
    taskRoutes(state)
}

private fun Route.socketRoutes(state: StubState) {
    webSocket("/socket") {
        val userId = call.request.header(USER_HEADER) ?: call.request.queryParameters["userId"].orEmpty()
        state.hub.connect(userId, this)
        try {
            for (frame in incoming) {
                if (frame is Frame.Text) state.hub.receive(userId, frame.readText())
            }
        } finally {
            state.hub.disconnect(userId, this)
        }
    }
}

private fun Route.mediaRoutes(state: StubState) {
    post("/api/media/upload") {
        val bytes = call.receiveChannel().toByteArray()
        if (bytes.isEmpty()) return@post call.respondEnvelope(status = HttpStatusCode.BadRequest, message = "empty file")
        val id = UUID.randomUUID().toString()
        state.media[id] = call.request.contentType() to bytes
        state.mediaEntities[id] = call.request.queryParameters["entityId"].orEmpty()
        val origin = "http://${call.request.header("Host")}"
        call.respondEnvelope(buildJsonObject {
            put("id", JsonPrimitive(id))
            put("fileUrl", JsonPrimitive("$origin/api/media/file/$id"))
        })
    }
    get("/api/media/list") {
        val origin = "http://${call.request.header("Host")}"
        val ids = state.mediaEntities.filterValues { it == call.request.queryParameters["entityId"].orEmpty() }.keys
        call.respondEnvelope(JsonArray(ids.map { buildJsonObject { put("id", JsonPrimitive(it)); put("fileUrl", JsonPrimitive("$origin/api/media/file/$it")) } }))
    }
    get("/api/media/file/{id}") {
        val file = state.media[call.parameters["id"]] ?: return@get call.respondEnvelope(status = HttpStatusCode.NotFound, message = "no such file")
        call.respondBytes(file.second, file.first)
    }
}

/** Starts the server on [port] (0 picks a free one); read the bound port from the returned server. */
fun startStubServer(port: Int, state: StubState = StubState()): EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration> =
    embeddedServer(Netty, port = port, host = "127.0.0.1") {
        install(ContentNegotiation) { json(AppJson.json) }
        install(WebSockets)
        routing { stubRoutes(state) }
    }.start(wait = false)

/** Starts the server for a person, on the port of the `seldaro.port` setting (default 8080). */
fun main() {
    val port = SeldaroConfig.setting("seldaro.port", "8080").toInt()
    startStubServer(port)
    println("Stub server listening on 127.0.0.1:$port")
    Thread.currentThread().join()
}
