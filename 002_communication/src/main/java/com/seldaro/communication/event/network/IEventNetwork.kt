/*
 * Declares the event network calls. Each one suspends and hands its nullable parsed reply to
 * onResult instead of returning it. Create, update, rsvp and delete report through
 * CreateEventResponse, and retrieve uses RetrieveEventResponse.
 */
package com.seldaro.communication.event.network

import com.seldaro.core.feature.event.network.CreateEventRequest
import com.seldaro.core.feature.event.network.CreateEventResponse
import com.seldaro.core.feature.event.network.RetrieveEventRequest
import com.seldaro.core.feature.event.network.RetrieveEventResponse
import com.seldaro.core.feature.event.network.RsvpEventRequest
import com.seldaro.core.feature.event.network.UpdateEventRequest

interface IEventNetwork {

    suspend fun create(request: CreateEventRequest, onResult: (CreateEventResponse?) -> Unit)

    suspend fun update(request: UpdateEventRequest, onResult: (CreateEventResponse?) -> Unit)

    suspend fun retrieve(request: RetrieveEventRequest, onResult: (RetrieveEventResponse?) -> Unit)

    suspend fun rsvp(request: RsvpEventRequest, onResult: (CreateEventResponse?) -> Unit)

    /**
     * Delete takes the DeleteEventRequest body from this package and reports through the same
     * response type as the other write calls.
     */
    suspend fun delete(request: DeleteEventRequest, onResult: (CreateEventResponse?) -> Unit)

}
