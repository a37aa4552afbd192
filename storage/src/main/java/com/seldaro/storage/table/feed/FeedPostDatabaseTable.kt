/*
 * Caches feed posts as JSON rows keyed by post id and owned by whoever is signed in at insert.
 * Retrieve calls onResult synchronously and skips rows that fail to decode.
 */
package com.seldaro.storage.table.feed

import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.storage.database.TypedTable
import com.seldaro.storage.database.signedInUser

/** Cached feed posts of the signed-in user. */
class FeedPostDatabaseTable {
    private val table = TypedTable("feed", FeedPost.serializer(), { it.id }, { signedInUser() })

    fun insert(items: List<FeedPost>) = table.insert(items)

    fun insert(item: FeedPost) = table.insert(listOf(item))

    fun retrieve(userId: String, onResult: (List<FeedPost>) -> Unit) = onResult(table.retrieve(userId))
}
