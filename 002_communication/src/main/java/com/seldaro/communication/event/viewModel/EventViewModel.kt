/*
 * Exposes the event list, the selected event and the search query held by the shared event
 * repository, and runs the network calls that change them. retrieve first loads cached rows from
 * the local event table, then asks the server and stores and emits whatever list comes back. For
 * create, update and rsvp, a non-null payload is written to the table and merged into the list by
 * upsertAndEmit, while delete hands removal to EventHandler. Each mutating call reports its
 * payload, null or a success flag through onResult, and some failures also set the error flow.
 */
package com.seldaro.communication.event.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.event.handler.EventHandler
import com.seldaro.communication.event.network.DeleteEventRequest
import com.seldaro.communication.event.network.EventNetwork
import com.seldaro.communication.event.repository.EventRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.event.model.Event
import com.seldaro.core.feature.event.network.CreateEventRequest
import com.seldaro.core.feature.event.network.RetrieveEventRequest
import com.seldaro.core.feature.event.network.RsvpEventRequest
import com.seldaro.core.feature.event.network.UpdateEventRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.event.EventDatabaseTable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EventViewModel : AppViewModel() {

    /**
     * Lists, selection and query live in the repository, so this class itself only holds the error
     * text.
     */
    private val repository: EventRepository = EventHandler.shared().repository

    /**
     * Holds the last user-facing failure message, or null when there is none; a successful
     * retrieve or clearError resets it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * These getters read the repository's flows on each access instead of keeping copies.
     */
    val allEvents: StateFlow<ArrayList<Event>> get() = repository.allEvents
    val selectedEvent: StateFlow<Event?> get() = repository.selectedEvent
    val searchQuery: StateFlow<String> get() = repository.searchQuery

    fun clearError() { _error.value = null }

    fun retrieve() {
        val userId = AuthHandler.shared().userId
        // Without a user id, neither the cached load nor the network request runs.
        if (userId.isEmpty()) return
        // Cached rows are emitted from their own coroutine, so they can land before or after the
        // network list.
        loadFromStorage()
        startLoading()
        scope.launch {
            EventNetwork.shared().retrieve(RetrieveEventRequest(userId = userId)) { response ->
                stopLoading()
                val events = response?.payload
                if (events == null) _error.value = "Failed to load events"
                else {
                    _error.value = null
                    // The rows are stored before the list is emitted, so the table already holds
                    // them when observers see the new list.
                    scope.launch { EventDatabaseTable().insert(events); repository.emitAllEvents(ArrayList(events)) }
                }
                if (events == null) SeldaroLogger.e("EventViewModel", "retrieve: null response or empty payload")
            }
        }
    }

    fun selectEvent(event: Event) { repository.setSelectedEvent(event) }

    fun createEvent(
        title: String, description: String, dateTime: String, endDateTime: String,
        location: String, meetingType: String, meetingLink: String,
        onResult: (Event?) -> Unit,
    ) {
        scope.launch {
            EventNetwork.shared().create(
                CreateEventRequest(
                    title, description, dateTime, endDateTime,
                    location = location, meetingType = meetingType, meetingLink = meetingLink,
                )
            ) { response ->
                val event = response?.payload
                // onResult is called right away, so it can run before the launched insert and emit
                // have finished.
                if (event != null) scope.launch { EventDatabaseTable().insert(event); upsertAndEmit(event) }
                else SeldaroLogger.e("EventViewModel", "createEvent: null response or payload")
                onResult(event)
            }
        }
    }

    fun updateEvent(
        eventId: String,
        title: String? = null,
        description: String? = null,
        dateTime: String? = null,
        endDateTime: String? = null,
        location: String? = null,
        meetingType: String? = null,
        meetingLink: String? = null,
        onResult: (Event?) -> Unit = {},
    ) {
        scope.launch {
            EventNetwork.shared().update(
                UpdateEventRequest(
                    eventId = eventId, title = title, description = description,
                    dateTime = dateTime, endDateTime = endDateTime,
                    location = location, meetingType = meetingType, meetingLink = meetingLink,
                )
            ) { response ->
                val event = response?.payload
                if (event != null) {
                    scope.launch { EventDatabaseTable().insert(event); upsertAndEmit(event) }
                    // The selection changes at once from the callback, while the list update waits
                    // for the launched coroutine.
                    repository.setSelectedEvent(event)
                } else SeldaroLogger.e("EventViewModel", "updateEvent: null response or payload")
                onResult(event)
            }
        }
    }

    fun rsvp(eventId: String, status: String, onResult: (Event?) -> Unit = {}) {
        // Unlike retrieve, an empty user id is not checked here and goes into the request.
        val userId = AuthHandler.shared().userId
        scope.launch {
            EventNetwork.shared().rsvp(
                RsvpEventRequest(eventId = eventId, userId = userId, status = status)
            ) { response ->
                val event = response?.payload
                if (event != null) {
                    scope.launch { EventDatabaseTable().insert(event); upsertAndEmit(event) }
                    repository.setSelectedEvent(event)
                } else {
                    SeldaroLogger.e("EventViewModel", "rsvp: null response for eventId=$eventId")
                    // Unlike create and update, a failed RSVP also sets a visible error message.
                    _error.value = "Failed to update RSVP"
                }
                onResult(event)
            }
        }
    }

    fun delete(id: String, onResult: (Boolean) -> Unit = {}) {
        scope.launch {
            EventNetwork.shared().delete(DeleteEventRequest(eventId = id)) { response ->
                val ok = response != null && response.status == 200
                // The list is not changed here; removal is left entirely to EventHandler.delete.
                if (ok) scope.launch { EventHandler.shared().delete(id) }
                else {
                    SeldaroLogger.e("EventViewModel", "delete: failed for eventId=$id, status=${response?.status}")
                    _error.value = "Failed to delete event"
                }
                onResult(ok)
            }
        }
    }

    fun updateSearchQuery(query: String) { repository.setSearchQuery(query) }

    private fun loadFromStorage() {
        scope.launch {
            // The user id is read again when this coroutine runs, not taken from retrieve's
            // earlier check.
            EventDatabaseTable().retrieve(AuthHandler.shared().userId) { cached ->
                scope.launch { repository.emitAllEvents(ArrayList(cached)) }
            }
        }
    }

    // Replaces the event with the same id, or puts it first if it is new.
    private suspend fun upsertAndEmit(event: Event) {
        val current = repository.allEvents.value
        val exists = current.any { it.id == event.id }
        // For [A, B] and an update of B, the result is [A, B'] with B' in the same position; a new
        // C gives [C, A, B].
        val updated = if (exists) ArrayList(current.map { if (it.id == event.id) event else it })
        else ArrayList(listOf(event) + current)
        repository.emitAllEvents(updated)
    }
}
