/*
 * Keeps contact-sync results in four state flows: synced contacts, unregistered contacts, manual
 * contacts and a syncing flag. Only the internal setters write them, so code inside the module
 * fills them while other code just observes. Reset clears the three lists and sets the flag to
 * false.
 */
package com.seldaro.communication.contact.repository

import com.seldaro.communication.participant.model.Participant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ContactSyncRepository : IContactSyncRepository {

    private val _syncedContacts = MutableStateFlow<List<Participant>>(emptyList())
    override val syncedContacts: StateFlow<List<Participant>> = _syncedContacts.asStateFlow()

    private val _unregisteredContacts = MutableStateFlow<List<Participant>>(emptyList())
    override val unregisteredContacts: StateFlow<List<Participant>> = _unregisteredContacts.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    override val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _manualContacts = MutableStateFlow<List<Participant>>(emptyList())
    /**
     * Manual contacts are readable only inside the module, because the interface does not expose
     * them.
     */
    internal val manualContacts: StateFlow<List<Participant>> = _manualContacts.asStateFlow()

    /**
     * Each setter replaces the whole value, and a value equal to the current one is not sent to
     * collectors again.
     */
    internal fun setManualContacts(value: List<Participant>) { _manualContacts.value = value }
    internal fun setSyncedContacts(value: List<Participant>) { _syncedContacts.value = value }
    internal fun setUnregisteredContacts(value: List<Participant>) { _unregisteredContacts.value = value }
    internal fun setIsSyncing(value: Boolean) { _isSyncing.value = value }

    override fun reset() {
        _syncedContacts.value = emptyList()
        _unregisteredContacts.value = emptyList()
        _manualContacts.value = emptyList()
        _isSyncing.value = false
    }
}
