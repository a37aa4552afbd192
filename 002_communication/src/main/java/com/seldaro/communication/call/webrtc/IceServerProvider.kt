/*
 * Resolves the ICE server list for calls: fetch requests a JSON envelope from the REST endpoint,
 * decodes it as IceServerResponse and returns its iceServers. It substitutes the two fixed STUN
 * entries when the body is blank, the list is missing or empty, or the request fails for any
 * reason other than cancellation.
 */
package com.seldaro.communication.call.webrtc

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.call.model.IceServer
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

/**
 * Fetches the ICE server list from the backend `api/call/ice-servers`, reading
 * `payload.iceServers`. Falls back to public STUN servers when the response is
 * empty or the request fails.
 */
class IceServerProvider : BaseNetwork() {

    suspend fun fetch(): List<IceServer> {
        return runCatching {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("api/call/ice-servers")
            val body = seldaroClient.get(url).bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.w("IceServerProvider", "empty body, using STUN fallback")
                // Because runCatching is inline, this return exits fetch directly and skips the
                // decode below.
                return stunFallback
            }
            val envelope = decoder.decodeFromString(IceServerResponse.serializer(), body)
            // A null payload, a null list or an empty list all fall through to the fallback.
            envelope.payload?.iceServers?.takeIf { it.isNotEmpty() } ?: run {
                SeldaroLogger.w("IceServerProvider", "empty iceServers, using STUN fallback")
                stunFallback
            }
        }.onFailure {
            // Cancellation must propagate to the caller
            if (it is CancellationException) throw it
            // Other errors, such as request or decoding failures, are logged here and then
            // replaced by stunFallback through getOrDefault.
            SeldaroLogger.e("IceServerProvider", "fetch failed, using STUN fallback: ${it.message}", it)
        }
            .getOrDefault(stunFallback)
    }

    companion object {
        fun shared(): IceServerProvider = KoinPlatform.getKoin().get()

        private val stunFallback = listOf(
            IceServer(listOf("stun:stun.cloudflare.com:3478")),
            IceServer(listOf("stun:stun.l.google.com:19302")),
        )
    }
}
