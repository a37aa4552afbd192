package com.seldaro.communication.participant.directory

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.chat.conversation.network.ChatParticipantsRequest
import com.seldaro.core.feature.chat.conversation.network.ChatParticipantsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Raw transport for the chat `participants` endpoint.
 *
 * Apart from cancellation, no outcome becomes an exception here: a missing route (404), a non-success
 * status, a blank body or any other failure is returned as a [ParticipantsAnswer].
 */
internal class ChatParticipantNetwork(
    private val client: () -> HttpClient = { seldaroClient },
) : BaseNetwork() {

    suspend fun fetch(userIds: List<String>): ParticipantsAnswer = try {
        // The client factory is invoked on every fetch rather than captured once.
        val response = client().post(
            SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/", "participants")
        ) {
            contentType(ContentType.Application.Json)
            setBody(ChatParticipantsRequest(userIds))
        }

        when {
            // Must stay ahead of the isSuccess check: 404 is also a non-success status and would
            // otherwise be reported as Failed instead of RouteMissing.
            response.status == HttpStatusCode.NotFound -> ParticipantsAnswer.RouteMissing
            !response.status.isSuccess() -> failed("HTTP ${response.status.value}", userIds.size)
            else -> {
                val raw = response.bodyAsText()
                // A blank body is refused before decoding so the log names the cause; a body that
                // fails to decode still ends as Failed through the generic catch below.
                if (raw.isBlank()) failed("blank body", userIds.size)
                else ParticipantsAnswer.Profiles(
                    decoder
                        .decodeFromString(ChatParticipantsResponse.serializer(), raw)
                        .payload
                )
            }
        }
    } catch (e: CancellationException) {
        // Cooperative cancellation is not a routing failure. Let it end the coroutine instead
        // of being turned into a data outcome.
        throw e
    } catch (e: ResponseException) {
        // A 404 may also arrive as an exception rather than a status; both mean the same thing.
        if (e.response.status == HttpStatusCode.NotFound) ParticipantsAnswer.RouteMissing
        else failed("HTTP ${e.response.status.value}", userIds.size)
    } catch (e: Exception) {
        // simpleName is null for anonymous classes, hence the fallback label.
        failed(e::class.simpleName ?: "error", userIds.size)
    }

    // Logs only the batch size, never the user ids themselves.
    private fun failed(reason: String, batchSize: Int): ParticipantsAnswer {
        SeldaroLogger.w(
            "ChatParticipantNetwork",
            "participants lookup failed ($reason) for a batch of $batchSize"
        )
        return ParticipantsAnswer.Failed
    }
}
