/*
 * Deletes events by passing the id straight to an EventRepository resolved from Koin's root scope.
 */
package com.seldaro.communication.event.handler

import com.seldaro.communication.event.repository.EventRepository
import org.koin.mp.KoinPlatform

class EventHandler : IEventHandler {

    companion object {
        fun shared(): EventHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    /**
     * Resolved once, when the handler is constructed.
     */
    val repository: EventRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    override suspend fun delete(eventId: String) {
        repository.removeEvent(eventId)
    }

}
