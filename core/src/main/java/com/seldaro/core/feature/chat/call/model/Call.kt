package com.seldaro.core.feature.chat.call.model

import com.seldaro.core.model.BaseModel
import kotlinx.serialization.Serializable

/**
 * A ring from [callerId] to [receiverIds] (comma-separated user ids) in the conversation [conversationId]; its id is
 * the room the parties join. [callType] is "AUDIO" or "VIDEO".
 */
@Serializable
data class Call(
    override var id: String = "",
    val callerId: String = "",
    val receiverIds: String = "",
    val callType: String = "",
    val status: CallStatus = CallStatus.RINGING,
    val conversationId: String = "",
    override var createdAt: String = "",
    override var updatedAt: String = "",
) : BaseModel

@Serializable
enum class CallStatus {
    RINGING,
    ONGOING,
    ENDED,
    MISSED,
    DECLINED,
}
