/*
 * Caches jobs as JSON rows keyed by job id and owned by the user signed in at insert, so
 * re-inserting a job id overwrites both its row and its owner.
 */
package com.seldaro.storage.table.job

import com.seldaro.core.feature.job.model.Job
import com.seldaro.storage.database.TypedTable
import com.seldaro.storage.database.signedInUser

/** Cached jobs of the signed-in user. */
class JobDatabaseTable {
    private val table = TypedTable("job", Job.serializer(), { it.id }, { signedInUser() })

    fun insert(items: List<Job>) = table.insert(items)

    fun insert(item: Job) = table.insert(listOf(item))

    fun retrieve(userId: String, onResult: (List<Job>) -> Unit) = onResult(table.retrieve(userId))
}
