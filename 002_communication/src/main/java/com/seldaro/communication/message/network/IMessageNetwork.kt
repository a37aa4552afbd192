/*
 * Declares suspend network calls that create, update, fetch and delete messages; each hands its
 * result to the onResult callback instead of returning it, and that result may be null.
 */
package com.seldaro.communication.message.network

import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.feature.chat.message.network.CreateMessageResponse
import com.seldaro.core.feature.chat.message.network.FetchBusinessMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageResponse
import com.seldaro.core.feature.chat.message.network.UpdateMessageRequest
import com.seldaro.core.feature.chat.message.network.UpdateMessageResponse

interface IMessageNetwork {
    suspend fun createMessage(request: CreateMessageRequest, onResult: (CreateMessageResponse?) -> Unit)
    suspend fun updateMessage(request: UpdateMessageRequest, onResult: (UpdateMessageResponse?) -> Unit)
    /**
     * retrieve is overloaded: the request type chooses a business-message fetch or a plain fetch,
     * and both answer with FetchMessageResponse.
     */
    suspend fun retrieve(request: FetchBusinessMessageRequest, onResult: (FetchMessageResponse?) -> Unit)
    suspend fun retrieve(request: FetchMessageRequest, onResult: (FetchMessageResponse?) -> Unit)
    /**
     * Deletion answers with CreateMessageResponse, the same response type that createMessage uses.
     */
    suspend fun delete(request: DeleteMessageRequest, onResult: (CreateMessageResponse?) -> Unit)
}
