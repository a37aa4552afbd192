/*
 * Draws a rounded floating bar of four icon buttons for a call, driven entirely by the caller's
 * flags and callbacks. The bar holds no state: a tap only invokes the matching callback, and the
 * icon and label change only once the parent passes a new flag value. Mic, camera and speaker
 * share one private button helper, while hang-up is built separately so it can use error
 * colouring.
 */
package com.seldaro.communication.call.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.seldaro.ui.theme.SeldaroDesignSystem

/** The in-call controls: microphone, camera, speaker, and hang up. Each button names the action it takes. */
@Composable
fun CallControlsBar(
    isMuted: Boolean,
    isVideoEnabled: Boolean,
    speakerOn: Boolean,
    onMuteToggle: () -> Unit,
    onVideoToggle: () -> Unit,
    onSpeakerToggle: () -> Unit,
    onHangUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Short alias; every spacing, shape, colour and elevation token below comes from it.
    val ds = SeldaroDesignSystem
    Surface(
        modifier = modifier.padding(ds.spacing.xl),
        shape = ds.shapes.pill,
        color = ds.colorScheme.surfaceContainerHighest,
        tonalElevation = ds.elevation.e2,
    ) {
        Row(
            modifier = Modifier.padding(ds.spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(ds.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon shows the current state while the label names the action a tap takes: with
            // isMuted true the crossed-out mic is drawn and a screen reader hears "Unmute".
            ControlButton(if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic, if (isMuted) "Unmute" else "Mute", onMuteToggle)
            ControlButton(
                if (isVideoEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                if (isVideoEnabled) "Turn video off" else "Turn video on",
                onVideoToggle,
            )
            // Same pattern: speakerOn true draws the loud-speaker icon and labels the button
            // "Speaker off".
            ControlButton(
                if (speakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                if (speakerOn) "Speaker off" else "Speaker on",
                onSpeakerToggle,
            )
            // Hang-up is always present and uses the error container with onError tint, setting it
            // apart from the three default-coloured toggles.
            FilledIconButton(
                onClick = onHangUp,
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = ds.colorScheme.error),
            ) {
                Icon(Icons.Filled.CallEnd, contentDescription = "Hang up", tint = ds.colorScheme.onError)
            }
        }
    }
}

/**
 * Toggle button with default filled colours; action becomes the icon's content description, so the
 * text passed in is what accessibility services announce.
 */
@Composable
private fun ControlButton(icon: ImageVector, action: String, onClick: () -> Unit) {
    FilledIconButton(onClick = onClick) {
        Icon(icon, contentDescription = action)
    }
}
