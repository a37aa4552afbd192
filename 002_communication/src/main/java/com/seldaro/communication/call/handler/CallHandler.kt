/*
 * Ties CallViewModel to the shared DomainHandler base and holds a CallRepository taken from Koin's
 * root scope.
 */
package com.seldaro.communication.call.handler

import com.seldaro.communication.call.repository.CallRepository
import com.seldaro.communication.call.viewModel.CallViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class CallHandler : DomainHandler<CallViewModel>(), ICallHandler {

    companion object {
        fun shared() = KoinPlatform.getKoin().scopeRegistry.rootScope.get<CallHandler>()
    }

    /**
     * Resolved at construction, so CallRepository must be registered before CallHandler is
     * created.
     */
    val repository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<CallRepository>()
}
