/*
 * Read-only view of event state: callers can observe the three flows and clear them with reset.
 */
package com.seldaro.communication.event.repository

import com.seldaro.core.feature.event.model.Event
import kotlinx.coroutines.flow.StateFlow

interface IEventRepository {
  val allEvents: StateFlow<ArrayList<Event>>
  val selectedEvent: StateFlow<Event?>
  val searchQuery: StateFlow<String>
  fun reset()
}
