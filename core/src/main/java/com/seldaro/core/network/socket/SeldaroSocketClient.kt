/*
 * Keeps one realtime WebSocket open as the signed-in user, reconnecting a second after each drop
 * until disconnect. setup starts the loop job. Each session passes incoming text frames to the
 * raw-event handler and drains the unlimited outgoing queue that sendRaw and joinRoom fill, so
 * frames sent between sessions wait for the next one.
 */
package com.seldaro.core.network.socket

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.USER_ID_HEADER
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * WebSocket client of the realtime endpoint (`SeldaroConfig.getSocketEndPoint()`), connected as the signed-in
 * user. It reconnects after a dropped connection until [disconnect], and reports each reconnect.
 */
class SeldaroSocketClient internal constructor() : ISeldaroSocketClient {

    companion object {
        private const val TAG = "SeldaroSocketClient"
        private const val RECONNECT_DELAY_MS = 1_000L
        private val instance = SeldaroSocketClient()

        fun shared(): ISeldaroSocketClient = instance
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var connection: Job? = null
    private var outgoing = Channel<String>(Channel.UNLIMITED)

    /**
     * Volatile because the loop invokes these on IO threads while other threads replace them.
     */
    @Volatile private var onRawEvent: ((String) -> Unit)? = null
    @Volatile private var onReconnected: (() -> Unit)? = null

    @Synchronized
    override fun setup() {
        // Synchronized with disconnect, so a repeated setup while the loop is alive opens no
        // second connection.
        if (connection?.isActive == true) return
        // disconnect closed the previous queue; the loop keeps this new one.
        outgoing = Channel(Channel.UNLIMITED)
        val queue = outgoing
        connection = scope.launch {
            var connectedBefore = false
            while (true) {
                try {
                    // Read at each attempt, so a reconnect after a sign-in connects as the new
                    // user.
                    seldaroClient.webSocket(SeldaroConfig.shared().getSocketEndPoint(), request = {
                        header(USER_ID_HEADER, AuthHandler.shared().userId)
                    }) {
                        // The first session reports nothing; each later one, after a drop, calls
                        // the reconnect handler.
                        if (connectedBefore) onReconnected?.invoke()
                        connectedBefore = true
                        // Frames a dropped session left unsent stay queued for this writer.
                        val writer = launch { for (text in queue) send(Frame.Text(text)) }
                        try {
                            for (frame in incoming) {
                                if (frame is Frame.Text) onRawEvent?.invoke(frame.readText())
                            }
                        } finally {
                            writer.cancel()
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so disconnect's cancel ends the loop instead of being logged and
                    // retried.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.w(TAG, "connection failed: ${e.message}")
                }
                // Reached after a failure or a normal close alike, before the next attempt.
                delay(RECONNECT_DELAY_MS)
            }
        }
    }

    override fun setOnRawEvent(handler: ((String) -> Unit)?) {
        onRawEvent = handler
    }

    override fun setOnReconnected(handler: (() -> Unit)?) {
        onReconnected = handler
    }

    @Synchronized
    override fun disconnect() {
        connection?.cancel()
        connection = null
        outgoing.close()
    }

    override fun joinRoom(roomId: String) {
        sendRaw(buildJsonObject { put("event", JsonPrimitive("JOIN_ROOM")); put("payload", JsonPrimitive(roomId)) }.toString())
    }

    override fun sendRaw(frame: String) {
        // trySend never suspends; after disconnect the channel is closed and the frame is dropped.
        outgoing.trySend(frame)
    }
}
