/*
 * Renders call video tiles as a themed placeholder, a centred camera icon with an optional
 * caption, because no frames are drawn. The remote and local renderers only choose the caption,
 * from the track kind or the self-preview flag, and pass the modifier through to the shared
 * placeholder.
 */
package com.seldaro.communication.call.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.communication.call.client.LocalTrack
import com.seldaro.communication.call.client.RemoteTrack
import com.seldaro.communication.call.client.TrackKind
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Fills the caller's modifier bounds with the surface-container colour and centres the content;
 * the tile's size comes entirely from that modifier.
 */
@Composable
fun CallVideoSurfacePlaceholder(
    label: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.background(SeldaroDesignSystem.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon is decorative, with no content description, so only a caption gives the
            // tile any readable text.
            Icon(
                imageVector = Icons.Filled.Videocam,
                contentDescription = null,
                modifier = Modifier.size(SeldaroDesignSystem.icons.hero),
                tint = SeldaroDesignSystem.colorScheme.onSurfaceVariant
            )
            // A blank or whitespace-only label drops both the spacer and the text, so an empty
            // label yields an icon-only tile.
            if (label.isNotBlank()) {
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
                Text(
                    text = label,
                    style = SeldaroDesignSystem.typography.labelSmall,
                    color = SeldaroDesignSystem.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/** Draws a remote video [track]. The JVM call engine carries no media, so the surface is the placeholder. */
@Composable
fun VideoRenderer(track: RemoteTrack, modifier: Modifier = Modifier) {
    // Only SCREEN tracks get a caption; every other kind passes "" and shows the bare icon.
    CallVideoSurfacePlaceholder(label = if (track.kind == TrackKind.SCREEN) "Screen" else "", modifier = modifier)
}

/** Draws the local camera track; the self-preview is labelled "You". */
@Composable
fun LocalVideoRenderer(trackedVideo: LocalTrack, isSelfPreview: Boolean, modifier: Modifier = Modifier) {
    // A non-preview local track shows its kind's name exactly as it is, with no friendlier wording
    // such as the remote "Screen".
    CallVideoSurfacePlaceholder(label = if (isSelfPreview) "You" else trackedVideo.kind.name, modifier = modifier)
}
