/*
 * Read-only view of event state, letting consumers observe events, selection and search text
 * without changing them.
 */
package com.seldaro.communication.event.repository.legacy

import com.seldaro.core.feature.event.model.Event
import kotlinx.coroutines.flow.StateFlow

interface IEventRepository {
    // Public read-only streams
    val allEvents: StateFlow<ArrayList<Event>>
    val selectedEvent: StateFlow<Event?>
    val searchQuery: StateFlow<String>
}
