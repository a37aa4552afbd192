/*
 * Holds the event list, the selected event and the search query as separate state flows. Readers
 * observe them through IEventRepository, while writes go through internal functions callable only
 * from this module. reset returns all three to their initial values.
 */
package com.seldaro.communication.event.repository

import com.seldaro.core.feature.event.model.Event
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class EventRepository : IEventRepository {
  private val _allEventsState = MutableStateFlow<ArrayList<Event>>(arrayListOf())
  override val allEvents: StateFlow<ArrayList<Event>> = _allEventsState
  internal suspend fun emitAllEvents(value: ArrayList<Event>) { _allEventsState.emit(value) }
  /**
   * update re-runs the filter if another write lands in between. If no event has the id, the
   * filtered copy equals the old list, so the StateFlow emits nothing.
   */
  internal fun removeEvent(eventId: String) { _allEventsState.update { list -> ArrayList(list.filterNot { it.id == eventId }) } }

  private val _selectedEventState = MutableStateFlow<Event?>(null)
  override val selectedEvent: StateFlow<Event?> = _selectedEventState
  internal fun setSelectedEvent(value: Event?) { _selectedEventState.value = value }

  private val _searchQueryState = MutableStateFlow("")
  override val searchQuery: StateFlow<String> = _searchQueryState
  internal fun setSearchQuery(value: String) { _searchQueryState.value = value }

  override fun reset() {
    _allEventsState.value = arrayListOf()
    _selectedEventState.value = null
    _searchQueryState.value = ""
  }
}
