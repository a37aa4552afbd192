package com.seldaro.communication.conversation.network

import com.seldaro.core.feature.chat.conversation.network.ConversationFindUserRequest
import com.seldaro.core.feature.chat.conversation.network.ConversationFindUserResponse
import com.seldaro.core.feature.chat.conversation.network.CreateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.CreateConversationResponse
import com.seldaro.core.feature.chat.conversation.network.FetchBusinessConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationResponse
import com.seldaro.core.feature.chat.conversation.network.UpdateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.UpdateConversationResponse

/**
 * Each call delivers its result through onResult rather than a return value, so callers handle the
 * response inside the callback.
 */
interface IConversationNetwork {
    suspend fun retrieve(request: FetchConversationRequest, onResult: (FetchConversationResponse?) -> Unit)
    /**
     * This overload is picked by the request type. Business conversations come back as the same
     * FetchConversationResponse as ordinary ones.
     */
    suspend fun retrieve(request: FetchBusinessConversationRequest, onResult: (FetchConversationResponse?) -> Unit)
    suspend fun findUser(request: ConversationFindUserRequest, onResult: (ConversationFindUserResponse?) -> Unit)
    suspend fun createConversation(request: CreateConversationRequest, onResult: (CreateConversationResponse?) -> Unit)
    suspend fun updateConversation(request: UpdateConversationRequest, onResult: (UpdateConversationResponse?) -> Unit)
}
