/*
 * Resolves a ContactSyncRepository from Koin's root scope and takes the shared ContactSyncNetwork
 * once, at construction, then hands both out through getters; shared() resolves the handler itself
 * from that same scope.
 */
package com.seldaro.communication.contact.handler

import com.seldaro.communication.contact.network.ContactSyncNetwork
import com.seldaro.communication.contact.repository.ContactSyncRepository
import org.koin.mp.KoinPlatform

/**
 * Contact-sync handler that wraps the Koin-injected repository and the shared network.
 */
class ContactSyncHandler : IContactSyncHandler {
    private val repository: ContactSyncRepository
    private val network: ContactSyncNetwork

    /**
     * Koin must already be started with a repository definition, or get() throws here.
     */
    init {
        repository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        network = ContactSyncNetwork.shared()
    }

    fun getRepository(): ContactSyncRepository {
        return repository
    }

    fun getNetwork(): ContactSyncNetwork {
        return network
    }

    companion object {
        /**
         * Returns whatever the root scope's handler definition yields.
         */
        fun shared(): ContactSyncHandler {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }
}
