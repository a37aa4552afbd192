package com.seldaro.stub.server

import com.seldaro.core.feature.event.model.Event
import com.seldaro.core.feature.event.model.RsvpStatus
import com.seldaro.core.feature.event.network.CreateEventRequest
import com.seldaro.core.feature.event.network.CreateEventResponse
import com.seldaro.core.feature.event.network.RetrieveEventResponse
import com.seldaro.core.feature.event.network.RsvpEventRequest
import com.seldaro.core.feature.event.network.UpdateEventRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * `/api/event/…`: every event is visible to every user; only its organizer (the caller who created it) may update or
 * delete it. The event client reads a numeric `status` (200 on success), so these answers carry the HTTP code there.
 */
fun Route.eventRoutes(state: StubState) {
    val events = ConcurrentHashMap<String, Event>()
    val organizers = ConcurrentHashMap<String, String>()

    suspend fun ApplicationCall.answer(code: HttpStatusCode, event: Event? = null, message: String = "") =
        respond(code, CreateEventResponse(code.value, message, event))

    /** The event [id] when the caller organizes it, else null after answering 404 or 403. */
    suspend fun ApplicationCall.ownEvent(id: String): Event? {
        val event = events[id] ?: return null.also { answer(HttpStatusCode.NotFound, message = "no such event") }
        if (organizers[id] != callerId()) return null.also { answer(HttpStatusCode.Forbidden, message = "not the organizer") }
        return event
    }

    post("/api/event/create") {
        val caller = call.callerId()
        val request = call.receive<CreateEventRequest>()
        if (request.title.isBlank()) return@post call.answer(HttpStatusCode.BadRequest, message = "title is required")
        val event = state.once(caller, call.request.header("Idempotency-Key")) {
            val now = Instant.now().toString()
            Event(
                id = UUID.randomUUID().toString(), title = request.title, description = request.description,
                dateTime = request.dateTime, endDateTime = request.endDateTime, location = request.location,
                meetingType = request.meetingType, meetingLink = request.meetingLink,
                organizerName = state.user(caller).name, createdAt = now, updatedAt = now,
            ).also { events[it.id] = it; organizers[it.id] = caller }
        }
        call.answer(HttpStatusCode.OK, event)
    }

    post("/api/event/update") {
        val request = call.receive<UpdateEventRequest>()
        val old = call.ownEvent(request.eventId) ?: return@post
        val event = old.copy(
            title = request.title ?: old.title, description = request.description ?: old.description,
            dateTime = request.dateTime ?: old.dateTime, endDateTime = request.endDateTime ?: old.endDateTime,
            location = request.location ?: old.location, meetingType = request.meetingType ?: old.meetingType,
            meetingLink = request.meetingLink ?: old.meetingLink, updatedAt = Instant.now().toString(),
        )
        events[event.id] = event
        call.answer(HttpStatusCode.OK, event)
    }

    post("/api/event/retrieve") {
        call.respond(RetrieveEventResponse(HttpStatusCode.OK.value, "", events.values.sortedByDescending { it.createdAt }))
    }

    post("/api/event/rsvp") {
        val request = call.receive<RsvpEventRequest>()
        if (RsvpStatus.entries.none { it.value == request.status }) {
            return@post call.answer(HttpStatusCode.BadRequest, message = "unknown status ${request.status}")
        }
        val guest = request.userId.ifBlank { call.callerId() }
        // A YES adds the guest once; MAYBE and NO take a former YES back.
        val event = events.computeIfPresent(request.eventId) { _, e ->
            val others = e.guests.split(",").filter { it.isNotBlank() && it != guest }
            e.copy(guests = (if (request.status == RsvpStatus.YES.value) others + guest else others).joinToString(","))
        } ?: return@post call.answer(HttpStatusCode.NotFound, message = "no such event")
        call.answer(HttpStatusCode.OK, event)
    }

    post("/api/event/delete") {
        val id = call.receive<JsonObject>()["eventId"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val event = call.ownEvent(id) ?: return@post
        events.remove(id)
        organizers.remove(id)
        call.answer(HttpStatusCode.OK, event, "deleted")
    }
}
