package com.seldaro.communication.call.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.call.viewModel.InCallViewModel
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.navigation.navigator.AppNavigator

/**
 * Incoming-call screen: shows who is calling (name resolved from the
 * configured `ParticipantProvider`, falling back to the passed name, then
 * to "Unknown caller"), Accept (joins the room and shows the in-call
 * content) or Decline. [roomId] is the ringing call's id, the room its parties join.
 */
class IncomingCallScreen(
    private val roomId: String,
    private val callerName: String = "",
    private val callerId: String = "",
    private val isVideo: Boolean = false,
) {

    @Composable
    fun Content() {
        val viewModel = rememberViewModel(roomId) { InCallViewModel() }
        var accepted by remember { mutableStateOf(false) }
        // Starts as the passed name so ringing shows a name before the lookup finishes; a failed
        // lookup leaves it unchanged.
        var resolvedName by remember { mutableStateOf(callerName) }

        // Resolve the display name from the configured ParticipantProvider
        // when wired; otherwise keep the passed-in name.
        LaunchedEffect(callerId) {
            // A blank id skips the provider call entirely.
            if (callerId.isNotBlank()) {
                SeldaroCommunication.shared().config.participantProvider
                    ?.let { provider ->
                        val p = provider.resolve(callerId)
                        // A null result keeps the current name; a blank displayName still falls
                        // back to "Unknown caller" when shown.
                        if (p != null) resolvedName = p.displayName
                    }
            }
        }

        if (accepted) {
            // Leave the room before popping the screen.
            InCallContent(viewModel = viewModel, onHangUp = {
                viewModel.leave()
                AppNavigator.shared().navigateBackSafe()
            })
        } else {
            // Decline tells the caller and navigates back; no leave is needed because join runs only on Accept.
            RingingContent(
                callerName = resolvedName.ifBlank { "Unknown caller" },
                isVideo = isVideo,
                onAccept = {
                    viewModel.join(roomId)
                    accepted = true
                },
                onDecline = {
                    viewModel.decline(roomId)
                    AppNavigator.shared().navigateBackSafe()
                },
            )
        }
    }
}
