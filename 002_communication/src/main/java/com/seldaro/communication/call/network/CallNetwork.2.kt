package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.EndCallResponse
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
import kotlinx.serialization.builtins.nullable

/**
 * Call signalling network: the endCall request flow posts the end-call request,
 * reads the response body and passes the decoded result to the callback.
 */
class CallNetwork : BaseNetwork(), ICallNetwork {

    companion object {
        private const val TAG = "CallNetwork"
        private const val MODULE_ROUTE = "/api/chat/call/"
        private const val PATH_END = "end"
    }

    // ─── POST /end ────────────────────────────────────────────────────────────

    override suspend fun endCall(request: EndCallRequest, onResult: (EndCallResponse?) -> Unit) {
        val route = SeldaroConfig.shared().getRestApiEndPointFor(MODULE_ROUTE, PATH_END)
        try {
            // A fresh Idempotency-Key is generated for each end request.
            val response: HttpResponse = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val raw = response.bodyAsText()
            // The blank-body check runs before the status check, so an empty error response is
            // logged as blank rather than with its HTTP code.
            if (raw.isBlank()) {
                SeldaroLogger.w(TAG, "endCall: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "endCall: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body arrive as null. A decode
            // failure goes to the catch below and also yields null.
            onResult(
                decoder.decodeFromString(
                    EndCallResponse.serializer().nullable,
                    raw,
                ),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops as asked instead of being reported
            // as a failed call through onResult. This is the type coroutine cancellation throws on
            // the JVM.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "endCall failed: ${e.message}", e)
            // onResult runs exactly once on every path except cancellation.
            onResult(null)
        }
    }

}
