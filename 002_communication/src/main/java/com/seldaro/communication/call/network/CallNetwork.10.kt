package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.call.network.RenegotiateRequest
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class CallNetwork : BaseNetwork(), ICallNetwork {

    // Sends the new SDP for a running call session; the acknowledgement body is discarded.
    override suspend fun renegotiate(sessionId: String, sdp: String): Result<Unit> {
        val ep = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/renegotiate")
        // The reply is decoded as CallAckResponse, then the map turns a success into Unit.
        return safeApiCall<CallAckResponse>("CallNetwork", "renegotiate", decoder) {
            seldaroClient.put(ep) {
                // The JSON content type tells Ktor how to serialize the RenegotiateRequest body.
                contentType(ContentType.Application.Json); setBody(RenegotiateRequest(sdp))
            }
        }.map { }
    }

}
