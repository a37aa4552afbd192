/*
 * Keeps the user's contact lists in a shared repository and in a per-user cache so the UI can show
 * registered and unregistered contacts. On creation it first restores the cached lists, then asks
 * the backend for the stored list. syncContacts sends device contacts to the backend, and
 * addManualContact adds a typed number at once and then asks the backend whether it is registered.
 * Each of these splits the result into registered and unregistered participants, merges in manual
 * entries and writes the registered and manual lists back to the cache.
 */
package com.seldaro.communication.contact.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.contact.handler.ContactSyncHandler
import com.seldaro.communication.contact.network.ContactEntry
import com.seldaro.communication.contact.network.ContactSyncRequest
import com.seldaro.communication.contact.network.SyncedContact
import com.seldaro.communication.contact.reader.DeviceContactReader
import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

class ContactSyncViewModel : AppViewModel() {

    /**
     * Both objects come from ContactSyncHandler.shared(). The lists live in the repository rather
     * than in this class, which only reads and replaces them.
     */
    private val repository = ContactSyncHandler.shared().getRepository()
    private val network    = ContactSyncHandler.shared().getNetwork()
    private val contactReader = DeviceContactReader()

    /**
     * Each of these getters reads the repository's flow on every access instead of keeping its own
     * copy.
     */
    val syncedContacts:       StateFlow<List<Participant>> get() = repository.syncedContacts
    val unregisteredContacts: StateFlow<List<Participant>> get() = repository.unregisteredContacts
    val isSyncing:            StateFlow<Boolean>           get() = repository.isSyncing

    // Non-null only when sync has failed.
    private val _syncError = MutableStateFlow<String?>(null)
    /**
     * Only syncContacts writes this flow. It clears the value just before sending a request and
     * sets a message on a null response or a thrown error; the other load and add paths never
     * change it.
     */
    val syncError: StateFlow<String?> = _syncError

    /**
     * The same serializer encodes and decodes both the registered and the manual cache entries.
     */
    private val participantListSerializer = ListSerializer(Participant.serializer())

    init {
        // The cache is loaded first so the lists have content while the backend call is pending.
        // The later network result replaces whatever the cache put there.
        loadCache()
        loadSyncedContacts()
    }

    fun hasContactPermission() = contactReader.hasPermission()

    /** Re-reads the stored synced-contacts list from the backend. No device access. */
    fun loadSyncedContacts() {
        // Skipped while a full sync is running, because that sync writes the same lists itself; it
        // is not retried afterwards.
        if (isSyncing.value) return
        scope.launch {
            network.listContacts { response ->
                if (response == null) return@listContacts
                // Registration is decided only by a non-empty userId. For example, entries with
                // userIds "u1" and "" yield one registered and one unregistered participant.
                val registered   = response.payload.filter { it.userId.isNotEmpty() }.map { it.toParticipant(true) }
                val unregistered = response.payload.filter { it.userId.isEmpty() }.map { it.toParticipant(false) }
                repository.setSyncedContacts(registered)
                // Manual contacts are appended after the backend entries, and distinctBy keeps the
                // first entry per phone number. A backend entry therefore wins over a manual one
                // with the same number.
                repository.setUnregisteredContacts((unregistered + repository.manualContacts.value).distinctBy { it.phoneNumber })
                // Cache what the backend returned.
                persistCache()
            }
        }
    }

    /** Reads device contacts and sends them to the backend. Requires permission. */
    fun syncContacts() {
        scope.launch {
            SeldaroLogger.d("ContactSyncViewModel", "=== Starting contact sync ===")
            // The finally block resets this flag on every exit, including the early return for an
            // empty device list.
            repository.setIsSyncing(true)
            try {
                val contacts = contactReader.readContacts()
                SeldaroLogger.d("ContactSyncViewModel", "Read ${contacts.size} device contacts")
                // This return happens before the error is cleared, so an earlier error message
                // stays visible and no request is sent.
                if (contacts.isEmpty()) {
                    SeldaroLogger.w("ContactSyncViewModel", "No device contacts found - stopping sync")
                    return@launch
                }

                val userId  = AuthHandler.shared().userId
                val request = ContactSyncRequest(
                    userId   = userId,
                    contacts = contacts.map { ContactEntry(it.name, it.phoneNumber, it.dialCode) },
                )
                _syncError.value = null   // clear previous error on retry
                // getOrNull turns a failed Result into null, which is handled the same way as an
                // empty reply.
                val response = network.syncContactsAsync(request).getOrNull()
                if (response == null) {
                    SeldaroLogger.e("ContactSyncViewModel", "sync failed - null response")
                    // Surface the failure to the UI.
                    _syncError.value = "Failed to sync contacts. Tap to retry."
                    return@launch
                }
                SeldaroLogger.d("ContactSyncViewModel", "registered: ${response.payload.size}, unregistered: ${response.unregistered.size}")
                repository.setSyncedContacts(response.payload.map { it.toParticipant(true) })
                // Unregistered entries have an empty userId, and mobile fills both subtitle and
                // phoneNumber.
                repository.setUnregisteredContacts(
                    (response.unregistered.map { Participant("", it.name, it.mobile, it.mobile, false) } + repository.manualContacts.value)
                        .distinctBy { it.phoneNumber }
                )
                // Cache what the backend returned.
                persistCache()
            } catch (c: CancellationException) {
                // Cancellation is rethrown so the catch-all below cannot swallow coroutine
                // cancellation; the finally block still runs.
                throw c
            } catch (t: Throwable) {
                // Catch-all boundary: a sync error must not crash the app.
                SeldaroLogger.e("ContactSyncViewModel", "sync failed: ${t.message}", t)
                _syncError.value = "Failed to sync contacts. Tap to retry."
            } finally {
                repository.setIsSyncing(false)
                SeldaroLogger.d("ContactSyncViewModel", "=== Contact sync complete ===")
            }
        }
    }

    /** Looks up a user by number via the backend find-user API. */
    fun findUserByNumber(mobile: String, dialCode: String, onResult: (Participant?) -> Unit) {
        scope.launch {
            // onResult is passed straight to the network layer, which decides when it is called.
            network.findUser(
                userId      = AuthHandler.shared().userId,
                mobile      = mobile,
                dialCode    = dialCode,
                onResult    = onResult,
            )
        }
    }

    /**
     * Adds a contact manually from a phone number — immediate UI feedback, then
     * a background contact sync promotes it to a registered participant when
     * the server reports that number as registered.
     */
    fun addManualContact(participant: Participant) {
        val currentManual = repository.manualContacts.value
        // The participant is de-duplicated by phone number in both pools and placed at the front.
        // Adding the same number twice leaves both lists unchanged.
        if (currentManual.none { it.phoneNumber == participant.phoneNumber }) {
            repository.setManualContacts(listOf(participant) + currentManual)
        }
        val currentUnregistered = repository.unregisteredContacts.value
        if (currentUnregistered.none { it.phoneNumber == participant.phoneNumber }) {
            repository.setUnregisteredContacts(listOf(participant) + currentUnregistered)
        }
        // Remember what was typed.
        persistCache()

        scope.launch {
            val request = ContactSyncRequest(
                userId   = AuthHandler.shared().userId,
                contacts = listOf(ContactEntry(name = participant.displayName, mobile = participant.phoneNumber, dialCode = "")),
            )
            // Promote only when the server returns a registered match; any
            // failure leaves the participant in the unregistered pool.
            val response = network.syncContactsAsync(request).getOrNull() ?: return@launch
            // Only the first payload entry is used. An empty payload means the number is not
            // registered, so the participant stays in both pools.
            val promoted = response.payload.firstOrNull()?.toParticipant(true) ?: return@launch

            // Registered: move the participant out of the manual/unregistered pool.
            repository.setManualContacts(repository.manualContacts.value.filterNot { it.phoneNumber == participant.phoneNumber })
            repository.setUnregisteredContacts(repository.unregisteredContacts.value.filterNot { it.phoneNumber == participant.phoneNumber })
            // Synced contacts are de-duplicated by userId rather than by phone number.
            if (repository.syncedContacts.value.none { it.userId == promoted.userId }) {
                repository.setSyncedContacts(repository.syncedContacts.value + promoted)
            }
            persistCache()
        }
    }

    // region Contact list cache (user-scoped)

    private fun cacheKey(kind: String) = "contactCache.$kind.${AuthHandler.shared().userId}"

    /**
     * Only the registered and manual lists are stored. The unregistered list is rebuilt from
     * manual entries or from the backend. The key is computed at call time, so for userId "u1" the
     * registered list goes to "contactCache.registered.u1".
     */
    private fun persistCache() {
        // The cache is best-effort: encode/storage failures must not crash the caller.
        try {
            val prefs = UserDefaults.shared()
            prefs.storeScoped(
                cacheKey("registered"),
                AppJson.json.encodeToString(participantListSerializer, repository.syncedContacts.value),
            )
            prefs.storeScoped(
                cacheKey("manual"),
                AppJson.json.encodeToString(participantListSerializer, repository.manualContacts.value),
            )
        } catch (t: Throwable) {
            SeldaroLogger.w("ContactSyncViewModel", "persistCache skipped: ${t.message}")
        }
    }

    private fun loadCache() {
        try {
            val prefs = UserDefaults.shared()
            // An empty stored string counts as no cache. The registered list is restored only if
            // the repository is still empty, so it never overwrites newer data.
            prefs.retrieveScoped(cacheKey("registered"))
                .takeIf { it.isNotEmpty() }
                ?.let { if (repository.syncedContacts.value.isEmpty()) repository.setSyncedContacts(AppJson.json.decodeFromString(participantListSerializer,it)) }
            prefs.retrieveScoped(cacheKey("manual"))
                .takeIf { it.isNotEmpty() }
                ?.let { AppJson.json.decodeFromString(participantListSerializer,it) }
                ?.let {
                    repository.setManualContacts(it)
                    // The unregistered pool is seeded from manual contacts only when it is empty.
                    // The manual list itself is always replaced by the cached one.
                    if (repository.unregisteredContacts.value.isEmpty()) repository.setUnregisteredContacts(it)
                }
        } catch (t: Throwable) {
            // Corrupt/older-format cache entries degrade to "no cache".
            SeldaroLogger.w("ContactSyncViewModel", "loadCache skipped: ${t.message}")
        }
    }

    // endregion

    private fun SyncedContact.toParticipant(isRegistered: Boolean) = Participant(
        userId       = userId,
        displayName  = name,
        subtitle     = mobile,
        phoneNumber  = mobile,
        isRegistered = isRegistered,
    )
}
