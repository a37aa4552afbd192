/*
 * Contract for removing an event by its id, suspending until done.
 */
package com.seldaro.communication.event.handler

interface IEventHandler {

    suspend fun delete(eventId: String)

}
