/*
 * Read-only view of contact sync state: synced and unregistered participants, and whether a sync
 * is running.
 */
package com.seldaro.communication.contact.repository.legacy

import com.seldaro.communication.participant.model.Participant
import kotlinx.coroutines.flow.StateFlow

interface IContactSyncRepository {
    val syncedContacts: StateFlow<List<Participant>>
    val unregisteredContacts: StateFlow<List<Participant>>
    val isSyncing: StateFlow<Boolean>
}
