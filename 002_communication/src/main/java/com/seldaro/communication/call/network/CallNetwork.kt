package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import org.koin.mp.KoinPlatform

class CallNetwork : BaseNetwork(), ICallNetwork {

    companion object {
        /**
         * Shared call network singleton. It's a part of the Koin's `rootScope`
         */
        fun shared(): CallNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<CallNetwork>(CallNetwork::class)
    }

    override suspend fun initiateCall(
        request: InitiateCallRequest,
        onResult: (InitiateCallResponse?) -> Unit,
    ) {
        // Each call gets a new key; a retry must pass the same key through the overload below.
        initiateCall(request, IdempotencyKey.fresh(), onResult)
    }

    /**
     * Core POST implementation. [idempotencyKey] is sent as the
     * `Idempotency-Key` header.
     */
    suspend fun initiateCall(
        request: InitiateCallRequest,
        idempotencyKey: String,
        onResult: (InitiateCallResponse?) -> Unit,
    ) {
        val path = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/call/", "create")
        try {
            val response = seldaroClient.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseString = response.bodyAsText()
            // Blank bodies are checked before the status, so a blank error response logs a warning
            // rather than the HTTP error.
            if (responseString.isBlank()) {
                SeldaroLogger.w("CallNetwork", "initiateCall: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CallNetwork", "initiateCall: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A JSON null body yields a null result, and a decoding failure lands in the catch, so
            // onResult still runs once.
            val decoded = decoder.decodeFromString<InitiateCallResponse?>(responseString)
            onResult(decoded)
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Cancellation is rethrown so the coroutine stops; otherwise the Throwable catch below
            // would swallow it and report an ordinary null result.
            throw e
        } catch (ex: Throwable) {
            SeldaroLogger.e("CallNetwork", "initiateCall failed: ${ex.message}", ex)
            onResult(null)
        }
    }
}
