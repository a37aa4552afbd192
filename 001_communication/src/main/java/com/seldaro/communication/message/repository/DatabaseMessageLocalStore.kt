/*
 * Implements the message cache on top of MessageDatabaseTable, creating a new table object for
 * each call rather than holding one. Each public method first screens its input, so a blank
 * conversation id, an empty item list or an id set with nothing usable returns at once without
 * touching the database. The database work itself runs inside guarded, which turns any failure
 * into a logged warning plus a fallback value: an empty list for load and Unit for the writes.
 */
package com.seldaro.communication.message.repository

import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.chat.message.MessageDatabaseTable
import java.util.concurrent.CancellationException

/**
 * Database-backed [MessageLocalStore].
 *
 * Caching is strictly best-effort: every call is wrapped defensively and logs
 * instead of throwing, so a database failure degrades to "no cache" rather
 * than propagating to the caller.
 */
class DatabaseMessageLocalStore : MessageLocalStore {

    override suspend fun load(conversationId: String): List<Message> {
        if (conversationId.isBlank()) {
            return emptyList()
        }
        return guarded("load", emptyList()) {
            MessageDatabaseTable().retrieveSuspend(conversationId)
        }
    }

    override suspend fun upsert(items: List<Message>) {
        if (items.isEmpty()) {
            return
        }
        guarded("upsert", Unit) {
            MessageDatabaseTable().insertAllSuspend(items)
        }
    }

    override suspend fun delete(ids: Collection<String>) {
        // Blank ids are dropped and duplicates removed, so ["a", "", "a"] becomes ["a"] and each
        // id is deleted once.
        val wanted = ids.filter { it.isNotBlank() }.distinct()
        if (wanted.isEmpty()) {
            return
        }
        guarded("delete", Unit) {
            val table = MessageDatabaseTable()
            // All deletes share one guarded block, so if one id throws, the ids after it are not
            // attempted.
            wanted.forEach { id -> table.deleteSuspend(id) }
        }
    }

    /**
     * CancellationException extends Exception, so its catch must come first; otherwise
     * cancellation would be logged and replaced by the fallback.
     */
    private suspend fun <T> guarded(operation: String, fallback: T, block: suspend () -> T): T =
        try {
            block()
        } catch (cancellationException: CancellationException) {
            throw cancellationException // never swallow cancellation
        } catch (failure: Exception) {
            // Only the exception class name is logged, not its message or stack trace.
            SeldaroLogger.w(
                "MessageLocalStore",
                "$operation failed, cache left as is: ${failure::class.simpleName}"
            )
            fallback
        }
}
