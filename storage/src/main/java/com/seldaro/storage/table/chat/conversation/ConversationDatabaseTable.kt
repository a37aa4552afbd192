/*
 * Caches conversations as JSON rows keyed by conversation id and owned by whoever is signed in at
 * write time rather than by any conversation field, so retrieve(userId) finds only rows written
 * under that sign-in.
 */
package com.seldaro.storage.table.chat.conversation

import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.storage.database.TypedTable
import com.seldaro.storage.database.signedInUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cached conversations of the signed-in user. */
class ConversationDatabaseTable {
    private val table = TypedTable("conversation", Conversation.serializer(), { it.id }, { signedInUser() })

    fun insert(item: Conversation) = table.insert(listOf(item))

    suspend fun insertAllSuspend(items: List<Conversation>) = withContext(Dispatchers.IO) { table.insert(items) }

    fun retrieve(userId: String, onResult: (List<Conversation>) -> Unit) = onResult(table.retrieve(userId))
}
