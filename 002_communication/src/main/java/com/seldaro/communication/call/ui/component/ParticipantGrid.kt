package com.seldaro.communication.call.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.communication.call.client.RemoteTrack
import com.seldaro.communication.call.client.TrackKind
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Responsive grid of remote participant tiles.
 *
 * Column count adapts to the number of remote tracks:
 *  - 1 track        → 1 column (full bleed)
 *  - 2–4 tracks     → 2 columns
 *  - 5–9 tracks     → 3 columns
 *  - 10+ tracks     → 4 columns
 *
 * Layout:
 *  - Each row is a [Row] with [Modifier.weight] so tiles share available height.
 *  - Partial last rows are padded with invisible [Spacer]s to keep column widths uniform.
 *
 * Tiles:
 *  - VIDEO / SCREEN  → [VideoRenderer] full-bleed inside the tile
 *  - AUDIO           → avatar placeholder (initial or person icon)
 *
 * Tile chrome:
 *  - Rounded corners (shapes.large), surface-container-high background.
 *  - Participant label chip at bottom-start: mic icon + participant label.
 *
 * Empty state: when [remoteTracks] is empty, shows "Waiting for others to join…" centred.
 *
 * All values read from [SeldaroDesignSystem]; no raw DP.
 */

private const val SCRIM_LABEL_ALPHA = 0.55f

/**
 * @param remoteTracks All remote media tracks to render.
 * @param modifier The layout modifier.
 */
@Composable
fun ParticipantGrid(
    remoteTracks: List<RemoteTrack>,
    modifier: Modifier = Modifier,
) {
    val ds = SeldaroDesignSystem
    val spacing = ds.spacing

    if (remoteTracks.isEmpty()) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = Icons.Filled.Group,
                    contentDescription = null,
                    modifier = Modifier.size(ds.icons.hero),
                    tint = ds.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.size(spacing.sm))
                Text(
                    text = "Waiting for others to join…",
                    color = ds.colorScheme.onSurfaceVariant,
                    style = ds.typography.bodyMedium,
                )
            }
        }
        // The grid layout below runs only when there is at least one track.
        return
    }

    val columns = columnCountFor(remoteTracks.size)
    // Rows hold up to `columns` tracks, and only the last can be shorter. For example, 7 tracks
    // give 3 columns and rows of 3, 3 and 1.
    val rows = remoteTracks.chunked(columns)

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(spacing.xs),
    ) {
        for (rowTracks in rows) {
            // Each row's weight of 1 splits the height equally, so 3 rows each get a third of it,
            // less the spacing.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(spacing.xs),
            ) {
                for (track in rowTracks) {
                    ParticipantTile(
                        track = track,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
                // Pad partial last row so tiles keep a uniform column width.
                repeat(columns - rowTracks.size) {
                    // Each spacer takes one column's share, so a short last row keeps the same
                    // tile width as full rows. With 5 tracks there are 3 columns, giving rows of 3
                    // and 2; the second row gets one spacer, so each of its tiles is a third wide,
                    // not a half.
                    Spacer(Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
    }
}

/** Determines how many columns to use for [count] remote tracks. */
private fun columnCountFor(count: Int): Int = when {
    // This branch also covers 0, so the result is never below 1, which `chunked` requires. An
    // empty list returns before this point anyway.
    count <= 1 -> 1
    count <= 4 -> 2
    count <= 9 -> 3
    else -> 4
}

/** One tile in the grid, rendering a track with a participant label overlay. */
@Composable
private fun ParticipantTile(
    track: RemoteTrack,
    modifier: Modifier = Modifier,
) {
    val ds = SeldaroDesignSystem
    val shapes = ds.shapes
    val spacing = ds.spacing

    // Screen shares count as video and go to the renderer. Every other kind gets the avatar.
    val isVideo = track.kind == TrackKind.VIDEO || track.kind == TrackKind.SCREEN
    val targetId = track.participantId
    // A blank id falls back to "Participant", so the label is never blank. As a result,
    // `AudioAvatarTile` always shows an initial ("P" at worst) when called from here.
    val displayLabel = targetId.ifBlank { "Participant" }

    // Clipping comes before the background so the fill follows the rounded corners. The chip is
    // declared last, so it draws on top of the video or avatar.
    Box(
        modifier = modifier
            .clip(shapes.large)
            .background(ds.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.TopStart,
    ) {
        if (isVideo) {
            VideoRenderer(
                track = track,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            AudioAvatarTile(
                label = displayLabel,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Participant label chip overlay at bottom-start.
        ParticipantLabelChip(
            label = displayLabel,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(spacing.sm),
        )
    }
}

/** Avatar placeholder for audio-only participants. */
@Composable
private fun AudioAvatarTile(label: String, modifier: Modifier = Modifier) {
    val ds = SeldaroDesignSystem
    val spacing = ds.spacing

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(spacing.celebration)
                .clip(ds.shapes.circle)
                .background(ds.colorScheme.secondaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // Trimming first means leading whitespace cannot hide the first visible character; "
            // ana" gives "A". The person icon appears only when the trimmed label is empty.
            val initial = label.trim().firstOrNull()?.uppercaseChar()?.toString().orEmpty()
            if (initial.isNotEmpty()) {
                Text(
                    text = initial,
                    color = ds.colorScheme.onSecondaryContainer,
                    style = ds.typography.headlineSmall,
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.size(ds.icons.xl),
                    tint = ds.colorScheme.onSecondaryContainer,
                )
            }
        }
    }
}

/** Pill-shaped label chip with a mic icon, shown at bottom-start of a tile. */
@Composable
private fun ParticipantLabelChip(label: String, modifier: Modifier = Modifier) {
    val ds = SeldaroDesignSystem
    val spacing = ds.spacing
    // The scrim is only partly opaque, so the tile content shows through behind the label.
    Surface(
        modifier = modifier,
        shape = ds.shapes.pill,
        color = ds.colorScheme.scrim.copy(alpha = SCRIM_LABEL_ALPHA),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = spacing.sm, vertical = spacing.xxs),
            horizontalArrangement = Arrangement.spacedBy(spacing.xxs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Mic,
                contentDescription = null,
                modifier = Modifier.size(ds.icons.xs),
                tint = ds.colorScheme.inverseOnSurface,
            )
            // A single ellipsized line keeps a long id from making the chip grow taller over the
            // tile.
            Text(
                text = label,
                color = ds.colorScheme.inverseOnSurface,
                style = ds.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
