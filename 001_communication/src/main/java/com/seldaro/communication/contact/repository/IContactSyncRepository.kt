/*
 * Public view of contact sync: read-only flows for synced and unregistered contacts and the
 * syncing flag, plus reset.
 */
package com.seldaro.communication.contact.repository

import com.seldaro.communication.participant.model.Participant
import kotlinx.coroutines.flow.StateFlow

interface IContactSyncRepository {
    val syncedContacts: StateFlow<List<Participant>>
    val unregisteredContacts: StateFlow<List<Participant>>
    val isSyncing: StateFlow<Boolean>
    fun reset()
}
