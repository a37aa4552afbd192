/*
 * Supplies two Message comparators that run in opposite directions: newestFirst sorts from the
 * highest messageId down, and serverCursorOrder sorts upward.
 */
package com.seldaro.communication.message.model

import com.seldaro.communication.realtime.ChatTime
import com.seldaro.core.feature.chat.message.model.Message
import java.util.Comparator
import kotlin.comparisons.compareBy

object MessageOrdering {
    // Descending by messageId, then by creation time, then by id.
    val newestFirst =
        Comparator<Message> { left, right ->
            when {
                left.messageId != right.messageId -> right.messageId.compareTo(left.messageId)
                else -> ChatTime.compare(right.createdAt, left.createdAt).takeIf { it != 0 }
                    ?: right.id.compareTo(left.id)
            }
        }

    val serverCursorOrder =
        compareBy(Message::messageId, Message::id)
}
