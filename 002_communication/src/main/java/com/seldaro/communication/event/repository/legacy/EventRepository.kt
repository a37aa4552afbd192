/*
 * Keeps the event list, the selected event and the search query in three separate StateFlows,
 * readable by anyone through the interface but writable only from this module. Writers replace
 * whole values, so collectors get each new snapshot and never see a list changing in place.
 */
package com.seldaro.communication.event.repository.legacy

import com.seldaro.core.feature.event.model.Event
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class EventRepository : IEventRepository {

    private val _allEventsState = MutableStateFlow<ArrayList<Event>>(arrayListOf())
    override val allEvents: StateFlow<ArrayList<Event>> = _allEventsState
    internal suspend fun emitAllEvents(events: ArrayList<Event>) = _allEventsState.emit(events)
    /**
     * Filters into a new list so the flow sees a new value; if no event has this id, the result
     * equals the old list and collectors receive nothing.
     */
    internal fun removeEvent(eventId: String) {
        _allEventsState.update { currentList ->
            // Return a new list excluding the event with the matching ID.
            // We convert to ArrayList to match the required state type.
            ArrayList(currentList.filterNot { it.id == eventId })
        }
    }

    private val _selectedEventState = MutableStateFlow<Event?>(null)
    override val selectedEvent: StateFlow<Event?> = _selectedEventState
    internal fun setSelectedEvent(event: Event?) {
        _selectedEventState.value = event
    }

    private val _searchQueryState = MutableStateFlow("")
    override val searchQuery: StateFlow<String> = _searchQueryState
    internal fun setSearchQuery(query: String) {
        _searchQueryState.value = query
    }
}
