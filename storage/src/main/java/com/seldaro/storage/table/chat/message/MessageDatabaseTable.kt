/*
 * Caches messages as JSON rows keyed by message id and owned by their conversationId, so each read
 * returns one conversation's messages. The suspend forms run the same blocking calls on the IO
 * dispatcher. The callback forms run them on the caller's thread and then call back.
 */
package com.seldaro.storage.table.chat.message

import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.storage.database.TypedTable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cached messages, one row per message, read by conversation. */
class MessageDatabaseTable {
    private val table = TypedTable("message", Message.serializer(), { it.id }, { it.conversationId })

    suspend fun retrieveSuspend(conversationId: String): List<Message> = withContext(Dispatchers.IO) { table.retrieve(conversationId) }

    suspend fun insertAllSuspend(items: List<Message>) = withContext(Dispatchers.IO) { table.insert(items) }

    suspend fun deleteSuspend(id: String) = withContext(Dispatchers.IO) { table.delete(id) }

    fun retrieve(conversationId: String, onResult: (List<Message>) -> Unit) = onResult(table.retrieve(conversationId))

    fun insert(item: Message, onDone: () -> Unit) = insert(listOf(item), onDone)

    fun insert(items: List<Message>, onDone: () -> Unit) = table.insert(items).also { onDone() }
}
