package com.seldaro.communication.config

/**
 * Use-case that determines the UI experience the host app renders for a
 * conversation.
 */
enum class ChatContext(val value: String) {
    /** 1-to-1 personal chat. */
    PEER("PEER"),

    /** Customer-support chat with a business. */
    SUPPORT("SUPPORT"),

    /** Business-to-business chat. */
    BUSINESS("BUSINESS"),

    /** Group chat with multiple participants. */
    GROUP("GROUP"),

    /** Broadcast channel. */
    CHANNEL("CHANNEL")
}
