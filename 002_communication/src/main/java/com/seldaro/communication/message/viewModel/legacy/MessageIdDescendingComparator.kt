package com.seldaro.communication.message.viewModel.legacy

import com.seldaro.core.feature.chat.message.model.Message

/**
 * Sorts messages by [Message.messageId] in descending order.
 */
class MessageIdDescendingComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int {
        // Arguments are swapped so larger ids sort first.
        return compareValues(b.messageId, a.messageId)
    }
}
