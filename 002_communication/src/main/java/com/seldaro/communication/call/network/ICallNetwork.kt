/*
 * Declares the suspend network operations for starting, ending and fetching calls, and for a call
 * session's media: creating the session, then publishing, subscribing, renegotiating and stopping
 * tracks. Callback variants pass a nullable response, while the rest wrap outcomes in Result.
 */
package com.seldaro.communication.call.network

import com.seldaro.core.feature.call.model.CallSession
import com.seldaro.core.feature.call.network.TrackNegotiationPayload
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.EndCallResponse
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallResponse
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallResponse

/**
 * The first three deliver their result through onResult rather than returning it, so callers must handle
 * the response inside the lambda.
 */
interface ICallNetwork {
    /**
     * Having no error parameter, onResult can only signal failure with null.
     */
    suspend fun initiateCall(
        request: InitiateCallRequest,
        onResult: (InitiateCallResponse?) -> Unit
    )

    suspend fun endCall(
        request: EndCallRequest,
        onResult: (EndCallResponse?) -> Unit
    )

    suspend fun retrieve(
        request: FetchCallRequest,
        onResult: (FetchCallResponse?) -> Unit
    )

    /**
     * Counterparts of the callback methods, returning a Result that can carry the failure cause.
     */
    suspend fun initiateCallAsync(request: InitiateCallRequest): Result<InitiateCallResponse>
    suspend fun endCallAsync(request: EndCallRequest): Result<EndCallResponse>
    suspend fun retrieveAsync(request: FetchCallRequest): Result<FetchCallResponse>
    suspend fun createSession(roomId: String): Result<CallSession>
    /**
     * Sends an SDP with the track kind and name, and returns a TrackNegotiationPayload.
     */
    suspend fun publishTrack(sessionId: String, sdp: String, kind: String, trackName: String): Result<TrackNegotiationPayload>
    suspend fun subscribeTrack(sessionId: String, remoteSessionId: String, trackName: String, sdp: String): Result<TrackNegotiationPayload>
    /**
     * Result<Unit> reports only success or failure, with no data.
     */
    suspend fun renegotiate(sessionId: String, sdp: String): Result<Unit>
    suspend fun stopTrack(sessionId: String, trackId: String): Result<Unit>
}
