package com.seldaro.core.network

import java.util.UUID

object IdempotencyKey {
    fun fresh(): String = UUID.randomUUID().toString()

    /** The same inputs always give the same key, so a resend is recognised as a repeat. */
    fun forRequest(operation: String, clientId: Any?, serverId: String?, userId: String?): String =
        UUID.nameUUIDFromBytes(listOf(operation, clientId, serverId, userId).joinToString("|").toByteArray()).toString()
}
