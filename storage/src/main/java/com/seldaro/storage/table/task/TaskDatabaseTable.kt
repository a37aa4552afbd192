/*
 * Caches tasks as JSON rows keyed by task id and owned by whoever is signed in at insert time, not
 * by any task field. The suspend forms run the blocking SQLite calls on Dispatchers.IO, while the
 * plain forms block the calling thread.
 */
package com.seldaro.storage.table.task

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.storage.database.TypedTable
import com.seldaro.storage.database.signedInUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cached tasks of the signed-in user. */
class TaskDatabaseTable {
    private val table = TypedTable("task", SeldaroTask.serializer(), { it.id }, { signedInUser() })

    suspend fun retrieveSuspend(userId: String): List<SeldaroTask> = withContext(Dispatchers.IO) { table.retrieve(userId) }

    suspend fun insertAllSuspend(items: List<SeldaroTask>) = withContext(Dispatchers.IO) { table.insert(items) }

    /**
     * Removes the row with this id whatever its owner, so it can delete a task cached under
     * another sign-in.
     */
    suspend fun deleteSuspend(taskId: String) = withContext(Dispatchers.IO) { table.delete(taskId) }

    fun insert(items: List<SeldaroTask>) = table.insert(items)

    fun insert(item: SeldaroTask) = table.insert(listOf(item))

    fun retrieve(userId: String, onResult: (List<SeldaroTask>) -> Unit) = onResult(table.retrieve(userId))
}
