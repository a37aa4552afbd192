package com.seldaro.communication.participant.ui

import androidx.compose.runtime.MutableState
import com.seldaro.communication.contact.viewModel.ContactSyncViewModel
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.delay

internal suspend fun participantPickerPermissionEffect(
    requestPermission: () -> Unit,
    contactSyncViewModel: ContactSyncViewModel,
    hasPermission: MutableState<Boolean>,
    permissionRequestTriggered: MutableState<Boolean>
) {
    SeldaroLogger.d(
        tag = "ParticipantPickerScreen",
        "LaunchedEffect triggered - hasPermission: ${hasPermission.value}, " +
                "permissionRequestTriggered: ${permissionRequestTriggered.value}"
    )
    // delay is cancellable, so a relaunch during this wait ends this run before any check.
    delay(100)
    // The flag is set before the request, so a relaunch of this effect never asks twice. If the
    // request was made and permission is still missing, neither branch runs and no sync starts.
    if (!hasPermission.value && !permissionRequestTriggered.value) {
        permissionRequestTriggered.value = true
        SeldaroLogger.d(
            tag = "ParticipantPickerScreen",
            "Requesting permission..."
        )
        requestPermission()
    } else if (hasPermission.value) {
        // Refresh only if already granted
        SeldaroLogger.d(
            tag = "ParticipantPickerScreen",
            "Permission already granted - starting sync"
        )
        contactSyncViewModel.syncContacts()
    }
}
