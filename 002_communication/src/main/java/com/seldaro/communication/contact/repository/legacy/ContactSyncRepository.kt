/*
 * Holds contact sync state in private MutableStateFlows that start empty or false, and exposes
 * read-only StateFlow views so outside code can only observe it. The internal setters are the only
 * way to change a value, and each swaps in the whole value at once. The manual contact list is
 * visible only inside the module, because the interface exposes just the synced, unregistered and
 * syncing flows.
 */
package com.seldaro.communication.contact.repository.legacy

import com.seldaro.communication.participant.model.Participant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ContactSyncRepository : IContactSyncRepository {
    private val _syncedContacts = MutableStateFlow<List<Participant>>(emptyList())
    override val syncedContacts: StateFlow<List<Participant>> = _syncedContacts.asStateFlow()

    private val _unregisteredContacts = MutableStateFlow<List<Participant>>(emptyList())
    override val unregisteredContacts: StateFlow<List<Participant>> = _unregisteredContacts.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    override val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _manualContacts = MutableStateFlow<List<Participant>>(emptyList())
    internal val manualContacts: StateFlow<List<Participant>> = _manualContacts.asStateFlow()

    /**
     * Setting a list equal to the current one emits nothing, because StateFlow drops equal values.
     */
    internal fun setManualContacts(value: List<Participant>) {
        _manualContacts.value = value
    }

    internal fun setSyncedContacts(value: List<Participant>) {
        _syncedContacts.value = value
    }

    internal fun setUnregisteredContacts(value: List<Participant>) {
        _unregisteredContacts.value = value
    }

    internal fun setIsSyncing(value: Boolean) {
        _isSyncing.value = value
    }
}
