package com.seldaro.communication.message.repository

import com.seldaro.core.feature.chat.message.model.Message

/**
 * Offline cache for conversation messages.
 */
interface MessageLocalStore {

    /** Cached history for [conversationId]. Empty for a blank id. */
    suspend fun load(conversationId: String): List<Message>

    /**
     * Persist [items]. No-op for an empty list.
     */
    suspend fun upsert(items: List<Message>)

    /** Remove the messages with [ids] from the cache. Blank ids are skipped. */
    suspend fun delete(ids: Collection<String>)
}
