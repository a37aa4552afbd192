package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * REST client for call requests. [retrieve] fetches call details over HTTP and
 * passes the decoded response, or null on any failure, to a callback.
 */
class CallNetwork : BaseNetwork(), ICallNetwork {

    companion object {
        private const val TAG = "CallNetwork"
        private const val CALL_PATH = "/api/chat/call/"
    }

    override suspend fun retrieve(
        request: FetchCallRequest,
        onResult: (FetchCallResponse?) -> Unit
    ) {
        val api = SeldaroConfig.shared().getRestApiEndPointFor(CALL_PATH, "retrieve")
        try {
            // Each call sends its own new key, so repeated calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(api) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            // The blank body is checked before the status, so an error reply with no body is
            // logged as blank rather than by its HTTP code; both paths pass null.
            if (text.isBlank()) {
                SeldaroLogger.w(TAG, "retrieve: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable target type lets a JSON null body reach the callback as null.
            val decoded = decoder.decodeFromString<FetchCallResponse?>(text)
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

}
