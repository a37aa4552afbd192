package com.seldaro.communication.call.network

import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.EndCallResponse
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallResponse
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallResponse

/**
 * Each call delivers its result through onResult rather than returning it, so callers must handle
 * the response inside the lambda.
 */
interface ICallNetwork {
    suspend fun initiateCall(
        request: InitiateCallRequest,
        onResult: (InitiateCallResponse) -> Unit
    )

    suspend fun endCall(
        request: EndCallRequest,
        onResult: (EndCallResponse) -> Unit
    )

    suspend fun retrieve(
        request: FetchCallRequest,
        onResult: (FetchCallResponse) -> Unit
    )
}
