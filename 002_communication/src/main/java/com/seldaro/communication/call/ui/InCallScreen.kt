/*
 * Shows the in-call screen for one room. InCallScreen creates an InCallViewModel keyed by the room
 * id, joins the room, and hands InCallContent a callback that leaves the call and navigates back.
 * InCallContent collects the view model's state flows and stacks the participant grid, a status
 * chip, an optional self-preview and the control bar in one Box. The view model is told to leave
 * both from that callback and when InCallContent leaves composition.
 */
package com.seldaro.communication.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.seldaro.communication.call.client.CallConnectionState
import com.seldaro.communication.call.client.TrackKind
import com.seldaro.communication.call.ui.component.CallControlsBar
import com.seldaro.communication.call.ui.component.LocalVideoRenderer
import com.seldaro.communication.call.ui.component.ParticipantGrid
import com.seldaro.communication.call.viewModel.InCallViewModel
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

internal class InCallScreen(private val roomId: String) {

    @Composable
    fun Content() {

        val viewModel = rememberViewModel(roomId) { InCallViewModel() }

        // Keyed on roomId, so join runs once when the screen enters composition and again only if
        // roomId changes; recompositions do not rejoin.
        LaunchedEffect(roomId) {
            viewModel.join(roomId)
        }

        // Leaves before navigating back, so the call is told to end while this screen is still
        // shown.
        val onLeave: () -> Unit = {
            viewModel.leave()
            AppNavigator.shared().navigateBackSafe()
        }

        InCallContent(viewModel, onLeave)
    }
}

// ─── In-call layout constants ─────────────────────────────────────────────────

/** Width:height ratio for the picture-in-picture self-preview tile. */
private const val SELF_PREVIEW_ASPECT = 0.75f

/**
 * In-call surface: the participant grid, a connection-status chip (floating,
 * top-centre), a local self-preview (when video is on), and the control bar (bottom-centre).
 *
 * The control bar and status chip are floating overlays rather than a surrounding Scaffold,
 * so the grid owns the full screen.
 *
 * When the screen leaves composition, the [DisposableEffect] calls [InCallViewModel.leave].
 * [onHangUp] is invoked from the control bar's hang-up button. The speaker switch is local
 * UI state only.
 */
@Composable
fun InCallContent(
    viewModel: InCallViewModel,
    onHangUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val sp = SeldaroDesignSystem.spacing
    // Each collectAsState makes this composable recompose whenever the matching view model flow
    // emits a new value.
    val connectionState by viewModel.connectionState.collectAsState()
    val remoteTracks by viewModel.remoteTracks.collectAsState()
    val localTracks by viewModel.localTracks.collectAsState()
    val isMuted by viewModel.isMuted.collectAsState()
    val isVideoEnabled by viewModel.isVideoEnabled.collectAsState()
    // Speaker state is kept locally and starts on.
    var speakerOn by remember { mutableStateOf(true) }

    // Leave the call when the call UI leaves composition for any reason.
    DisposableEffect(Unit) {
        onDispose { viewModel.leave() }
    }

    // Box draws its children in order, so the grid sits underneath and the chip, self-preview and
    // controls float above it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SeldaroDesignSystem.colorScheme.surface),
    ) {
        ParticipantGrid(
            remoteTracks = remoteTracks,
            modifier = Modifier
                .fillMaxSize()
                .padding(sp.sm),
        )

        CallStatusChip(
            state = connectionState,
            participantCount = remoteTracks.size,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(sp.lg),
        )

        // Local self-preview, shown only when video is enabled and a camera track exists.
        val localVideo = localTracks.firstOrNull { it.kind == TrackKind.VIDEO }
        // Both checks are needed: turning video off hides the preview even if a camera track is
        // still listed, and video on with no VIDEO track shows nothing.
        if (isVideoEnabled && localVideo != null) {
            // Height follows from width through the aspect ratio: a tile 96dp wide at 0.75 is
            // 128dp tall. Clipping comes after sizing, so the renderer is cut to the large shape.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(sp.lg)
                    .width(SeldaroDesignSystem.spacing.logoMedium)
                    .aspectRatio(SELF_PREVIEW_ASPECT)
                    .clip(SeldaroDesignSystem.shapes.large),
            ) {
                LocalVideoRenderer(
                    trackedVideo = localVideo,
                    isSelfPreview = true,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }

        CallControlsBar(
            isMuted = isMuted,
            isVideoEnabled = isVideoEnabled,
            speakerOn = speakerOn,
            onMuteToggle = viewModel::toggleMute,
            onVideoToggle = viewModel::toggleVideo,
            onSpeakerToggle = { speakerOn = !speakerOn },
            onHangUp = onHangUp,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

// ─── Status chip ──────────────────────────────────────────────────────────────

@Composable
private fun CallStatusChip(
    state: CallConnectionState,
    participantCount: Int,
    modifier: Modifier = Modifier,
) {
    val sp = SeldaroDesignSystem.spacing
    val label = statusLabel(state, participantCount)
    // The pill-shaped surface sizes itself to the label text plus its padding.
    Surface(
        modifier = modifier,
        shape = SeldaroDesignSystem.shapes.pill,
        color = SeldaroDesignSystem.colorScheme.surfaceContainerHighest,
        tonalElevation = SeldaroDesignSystem.elevation.e2,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = sp.md, vertical = sp.xs),
            style = SeldaroDesignSystem.typography.labelMedium,
            color = SeldaroDesignSystem.colorScheme.onSurface,
        )
    }
}

/**
 * Maps each connection state to chip text. NEW and CONNECTING share one label, and only CONNECTED
 * uses the count: 0 gives "Connected", 2 gives "In call · 2". Because this when is an expression
 * with no else, a new CallConnectionState value needs a branch here before the code compiles.
 */
private fun statusLabel(
    state: CallConnectionState,
    participantCount: Int,
): String = when (state) {
    CallConnectionState.NEW, CallConnectionState.CONNECTING -> "Connecting…"
    CallConnectionState.RECONNECTING -> "Reconnecting…"
    CallConnectionState.CONNECTED -> when (participantCount) {
        0 -> "Connected"
        else -> "In call · $participantCount"
    }
    CallConnectionState.DISCONNECTED -> "Disconnected"
    CallConnectionState.FAILED -> "Connection failed"
    CallConnectionState.CLOSED -> "Call ended"
}
