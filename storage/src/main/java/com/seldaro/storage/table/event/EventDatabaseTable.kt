/*
 * Caches events as JSON rows keyed by event id and owned by whoever was signed in when they were
 * written; retrieve(userId) returns those rows and calls back synchronously.
 */
package com.seldaro.storage.table.event

import com.seldaro.core.feature.event.model.Event
import com.seldaro.storage.database.TypedTable
import com.seldaro.storage.database.signedInUser

/** Cached events of the signed-in user. */
class EventDatabaseTable {
    private val table = TypedTable("event", Event.serializer(), { it.id }, { signedInUser() })

    fun insert(items: List<Event>) = table.insert(items)

    fun insert(item: Event) = table.insert(listOf(item))

    fun retrieve(userId: String, onResult: (List<Event>) -> Unit) = onResult(table.retrieve(userId))
}
