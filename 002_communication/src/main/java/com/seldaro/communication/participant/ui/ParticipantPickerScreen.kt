/*
 * Shows a screen that lists contacts split into registered participants and unregistered contacts,
 * and turns a tap into a new conversation or an invite. Content gets two view models, collects
 * their synced, unregistered and syncing flows as state, and filters both lists by a search query
 * held in remembered state. On first composition it either starts a contact sync or asks for the
 * contacts permission. A granted result from the launcher also starts a sync. Selecting a
 * registered participant creates a conversation, then pops the picker and opens the conversation
 * details with the new id.
 */
package com.seldaro.communication.participant.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.contact.reader.rememberContactPermissionLauncher
import com.seldaro.communication.contact.viewModel.ContactSyncViewModel
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.communication.navigation.route.CommunicationNavRoute
import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.card.SeldaroFilledCard
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import kotlinx.coroutines.delay

/**
 * Participant picker screen for creating new conversations
 *
 * Displays registered participants from the synced contacts.
 * Unregistered contacts are listed as well and can be invited
 * if an onInviteContact callback is configured.
 */
class ParticipantPickerScreen(
    private val param: NavArgs,
    private val title: String = "Select Participant",
) {
    /**
     * Builds the whole screen on each recomposition. Below the top bar, search field and
     * create-contact card, one body is chosen from three states: while isLoading only a spinner
     * shows; with no permission and both lists empty the allow-access prompt shows; otherwise,
     * when permission is held or any contact is present, the list or the empty message shows.
     */
    @Composable
    fun Content() {
        // Both view models come from rememberViewModel with a factory lambda. Syncing, permission
        // checks and conversation creation all go through them, while the screen holds only UI
        // state.
        val conversationViewModel: ConversationViewModel = rememberViewModel { ConversationViewModel() }
        val contactSyncViewModel: ContactSyncViewModel = rememberViewModel { ContactSyncViewModel() }
        // Read from the shared instance on every recomposition. Its onInviteContact decides
        // whether unregistered contacts get an invite action.
        val config = SeldaroCommunication.shared().config

        // Each collectAsState subscribes to a view model flow, so a new emission from a sync
        // recomposes the screen and re-runs the filters below.
        val registeredParticipants by contactSyncViewModel.syncedContacts.collectAsState()
        val unregisteredContacts by contactSyncViewModel.unregisteredContacts.collectAsState()
        val isLoading by contactSyncViewModel.isSyncing.collectAsState()

        // Survives recompositions but starts empty each time Content enters composition. The text
        // field writes it and both filters read it.
        var searchQuery by remember { mutableStateOf("") }

        // Track permission state - updated when user grants in system dialog
        var hasPermission by remember { mutableStateOf(contactSyncViewModel.hasContactPermission()) }

        // Runs on every recomposition, so it logs once per state change, such as each keystroke or
        // sync emission.
        SeldaroLogger.d(
            "ParticipantPickerScreen",
            "Rendering - registered: ${registeredParticipants.size}, unregistered: ${unregisteredContacts.size}, syncing: $isLoading, hasPermission: $hasPermission",
        )

        // Track if we've already triggered the permission request this session
        var permissionRequestTriggered by remember { mutableStateOf(false) }

        // Permission launcher for reading contacts
        val requestContactsPermission =
            rememberContactPermissionLauncher { granted ->
                SeldaroLogger.d("ParticipantPickerScreen", "Permission callback - granted: $granted")
                // Setting this recomposes the screen. A grant moves it from the allow-access
                // prompt toward the list, and a denial keeps the prompt visible while there are no
                // contacts.
                hasPermission = granted
                if (granted) {
                    SeldaroLogger.d("ParticipantPickerScreen", "Permission granted - starting sync")
                    // A sync starts only on a grant; on a denial the lists keep whatever the view
                    // model already holds.
                    contactSyncViewModel.syncContacts()
                }
            }

        // Auto-request permission on first load if needed
        LaunchedEffect(true) {
            // Keyed on a constant, this block runs once when Content enters composition and is
            // cancelled if it leaves.
            SeldaroLogger.d("ParticipantPickerScreen", "LaunchedEffect - hasPermission: $hasPermission")
            // hasPermission is read through its state after the 100 ms pause, so a value the
            // launcher callback set in the meantime is the one used.
            delay(100)
            if (hasPermission) {
                SeldaroLogger.d("ParticipantPickerScreen", "Already has permission - starting sync")
                contactSyncViewModel.syncContacts()
            } else if (!permissionRequestTriggered) {
                SeldaroLogger.d(
                    "ParticipantPickerScreen",
                    "No permission - requesting launcher",
                )
                // The flag is set before launching, so the automatic request happens at most once
                // per composition. The allow-access button calls the launcher directly and ignores
                // this flag.
                permissionRequestTriggered = true
                requestContactsPermission()
            }
        }

        // Filter contacts based on search query
        val filteredRegistered =
            remember(searchQuery, registeredParticipants) {
                // Blank means empty or whitespace only, so a query of spaces shows the full list.
                // Otherwise the name is compared case-insensitively and the phone number as
                // stored: the query "Ann" becomes "ann" and matches "Joanne", and "555" matches
                // any number containing "555".
                if (searchQuery.isBlank()) {
                    registeredParticipants
                } else {
                    val query = searchQuery.lowercase()
                    registeredParticipants.filter { participant ->
                        participant.displayName.lowercase().contains(query) ||
                            participant.phoneNumber.contains(query)
                    }
                }
            }

        // Uses the same rule as the registered filter, applied to the unregistered list, and
        // re-runs only when the query or that list changes.
        val filteredUnregistered =
            remember(searchQuery, unregisteredContacts) {
                if (searchQuery.isBlank()) {
                    unregisteredContacts
                } else {
                    val query = searchQuery.lowercase()
                    unregisteredContacts.filter { participant ->
                        participant.displayName.lowercase().contains(query) ||
                            participant.phoneNumber.contains(query)
                    }
                }
            }

        /**
         * Handle participant selection - creates a conversation and opens it
         */
        fun onParticipantSelected(selected: Participant) {
            // The callback may receive null; the picker then stays open instead of opening a
            // details page with no conversation id.
            conversationViewModel.createConversation(selected.userId, param.businessId) { conversation ->
                val navArgs =
                    if (conversation != null) {
                        // copy keeps every other field of the incoming arguments, such as
                        // businessId, and sets only the new conversation id.
                        param.copy(conversationId = conversation.id)
                    } else {
                        return@createConversation
                    }

                // Remove picker from back stack and navigate to conversation details page
                AppNavigator
                    .shared()
                    .navigateBackSafe()
                // Runs after the pop, so the details page replaces the picker rather than stacking
                // on top of it.
                AppNavigator.shared().navigate(CommunicationNavRoute.conversationDetails, navArgs)
            }
        }

        // Does nothing when no invite callback is configured. The callback gets the phone number
        // first and the display name second.
        fun onInviteContact(participant: Participant) {
            // Invoke the invite callback
            config.onInviteContact?.invoke(participant.phoneNumber, participant.displayName)
        }

        // Children stack in order: top bar, search field, create-contact card, then the bodies
        // chosen by the conditions below.
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Top bar
            SeldaroTopBar(
                title = title,
                onBack = { AppNavigator.shared().navigateBackSafe() },
            )

            // Search bar
            TextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = SeldaroDesignSystem.spacing.lg,
                            vertical = SeldaroDesignSystem.spacing.sm,
                        ),
                placeholder = {
                    Text("Search contacts")
                },
                singleLine = true,
                shape = SeldaroDesignSystem.shapes.glass,
                colors =
                    TextFieldDefaults.colors(
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                    ),
            )

            // Create contact card
            SeldaroFilledCard(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = SeldaroDesignSystem.spacing.lg,
                            vertical = SeldaroDesignSystem.spacing.sm,
                        ).clickable {
                            // Passes the picker's own arguments unchanged to the create-contact
                            // route. Unlike selection, this does not pop the picker first.
                            AppNavigator.shared().navigate(
                                CommunicationNavRoute.createContact,
                                param,
                            )
                        },
                shape = SeldaroDesignSystem.shapes.large,
                colors =
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                    ),
            ) {
                Text("Create contact", modifier = Modifier.padding(SeldaroDesignSystem.spacing.lg))
            }

            // Loading state
            if (isLoading) {
                // Shown alone, since both the prompt and the list below require isLoading to be
                // false.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(SeldaroDesignSystem.spacing.xxl),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }

            // Permission denied state, while there is nothing to list: without device contacts
            // (the desktop) the server's contacts and the ones created by hand are still listed.
            val hasContacts = registeredParticipants.isNotEmpty() || unregisteredContacts.isNotEmpty()
            // Needs all three conditions: no permission, no sync running, and both unfiltered
            // lists empty. A user who denied access but already has contacts sees the list
            // instead.
            if (!hasPermission && !isLoading && !hasContacts) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        text = "Allow access to contacts to find friends",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))
                    // Calls the launcher directly, so it re-requests on every tap. The result goes
                    // through the same callback that updates hasPermission and starts a sync.
                    Button(
                        onClick = { requestContactsPermission() },
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                            ),
                    ) {
                        Text("Allow access")
                    }
                }
            }

            // Content list
            if ((hasPermission || hasContacts) && !isLoading) {
                // Tests the unfiltered lists, so this message appears only when neither list holds
                // any contact, whatever the search.
                if (registeredParticipants.isEmpty() && unregisteredContacts.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "No contacts found",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    // weight(1f) gives the list the height left in the Column after the items
                    // above it, so it scrolls within that space.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    ) {
                        // Registered participants section
                        if (filteredRegistered.isNotEmpty()) {
                            item {
                            }
                            // Keys must be unique across the whole LazyColumn, because Compose
                            // rejects duplicate keys. Registered rows use userId and unregistered
                            // rows use phoneNumber, so these values must not repeat within or
                            // between the two sections.
                            items(
                                filteredRegistered,
                                key = { it.userId },
                            ) { participant ->
                                RegisteredParticipantItem(
                                    participant = participant,
                                    onClick = {
                                        onParticipantSelected(participant)
                                    },
                                )
                            }
                        }

                        // Unregistered contacts section
                        if (filteredUnregistered.isNotEmpty()) {
                            item {
                            }
                            items(
                                filteredUnregistered,
                                key = { it.phoneNumber },
                            ) { participant ->
                                UnregisteredParticipantItem(
                                    participant = participant,
                                    onInvite =
                                        config.onInviteContact?.let {
                                            { onInviteContact(participant) }
                                        },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
