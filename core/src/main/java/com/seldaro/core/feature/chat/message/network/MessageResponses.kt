package com.seldaro.core.feature.chat.message.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.chat.message.model.Message
import kotlinx.serialization.Serializable

/** Answer of create (and of delete); [code] carries a server error code when there is one. */
@Serializable
data class CreateMessageResponse(
    val status: String = "",
    val message: String = "",
    val code: String = "",
    val payload: Message? = null,
)

@Serializable
data class UpdateMessageResponse(
    val status: String = "",
    val message: String = "",
    val payload: Message? = null,
)

/** A page of messages; a "SUCCESS" status marks it authoritative. */
@Serializable
data class FetchMessageResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Message> = emptyList(),
)

@Serializable
data class MessageFindUserResponse(
    val status: String = "",
    val message: String = "",
    val payload: SeldaroUser? = null,
)
