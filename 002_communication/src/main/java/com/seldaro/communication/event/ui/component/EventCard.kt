/*
 * Renders one event as a tappable card. Title and description sit beside share and overflow
 * buttons, followed by a date row and a row that pairs the meeting location with guest avatars.
 * Every value is read straight from the passed Event. The only derived values are the meeting icon
 * and label, picked by comparing meetingType against MeetingType values, and the guest names split
 * out of a single string. Tapping anywhere on the card hands the same Event back through onClick,
 * and spacing, shapes and colours all come from SeldaroDesignSystem and MaterialTheme.
 */
package com.seldaro.communication.event.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.core.feature.event.model.Event
import com.seldaro.core.feature.event.model.MeetingType
import com.seldaro.ui.component.avatar.AvatarGroup
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Stateless composable that remembers nothing, so it redraws from whatever Event the caller
 * passes, and onClick receives that event unchanged.
 */
@Composable
fun EventCard(
    event: Event,
    onClick: (Event) -> Unit
) {

    // Modifier order matters here: the first padding comes before clip, background and clickable,
    // so it acts as margin outside the rounded surface and the tap area, while the last padding
    // sits inside them as content inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.xs)
            .clip(SeldaroDesignSystem.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .clickable { onClick(event) }
            .padding(SeldaroDesignSystem.spacing.lg)
    ) {
        // Header row where SpaceBetween pushes the action buttons to the trailing edge, and Top
        // alignment keeps them level with the first line of the title when the text block is
        // taller than the buttons.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the text column all the width left after the button row is
            // measured, so long titles and descriptions ellipsize instead of pushing the buttons
            // off the card.
            Column(
                modifier = Modifier
                    .weight(1f)

            ) {
                Text(
                    text = event.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
                Text(
                    text = event.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Both action buttons are sized from the same spacing token, giving them equal square
            // touch areas.
            Row(
                horizontalArrangement =  Arrangement.Start,
                verticalAlignment =  Alignment.Top
            ) {
                IconButton(onClick = {
                }, modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl)) {
                    Icon(
                        imageVector = Icons.Default.Share,
                        contentDescription = "Share",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = {
                }, modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl)) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = "More",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

        }

        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))
        Row(
            horizontalArrangement =  Arrangement.Start,
            verticalAlignment =  Alignment.CenterVertically
        ) {
            // The date row shows event.dateTime exactly as stored, with no parsing or formatting
            // in this composable.
            Icon(
                imageVector = Icons.Default.CalendarMonth ,
                contentDescription = "Date" ,
                modifier = Modifier
                    .size(SeldaroDesignSystem.spacing.lg) ,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
            Text(
                text = event.dateTime,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style =  MaterialTheme.typography.labelSmall
            )
        }
        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
        // Footer row where SpaceBetween keeps the meeting label on the leading side and the avatar
        // group on the trailing side.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement =  Arrangement.SpaceBetween,
            verticalAlignment =  Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement =  Arrangement.Start,
                verticalAlignment =  Alignment.CenterVertically
            ) {
                // meetingType is a plain string, so the branches below compare it with each
                // MeetingType's value rather than with enum constants.
                val meetingType = event.meetingType
                // Only the in-person value gets the location pin, and every other string,
                // including unknown ones, gets the video icon.
                Icon(
                    imageVector = if (meetingType == MeetingType.IN_PERSON.value) Icons.Default.LocationOn else Icons.Default.Videocam,
                    contentDescription = "Meeting type" ,
                    modifier = Modifier
                        .size(SeldaroDesignSystem.spacing.lg) ,
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
                // The three known online values map to fixed labels, and in-person shows
                // event.location. Any other value falls through to the raw meetingType string, so
                // an unlisted type is shown word for word next to the video icon.
                val locationType = when (meetingType) {
                    MeetingType.ZOOM.value -> { "Zoom meeting" }
                    MeetingType.GOOGLE_MEET.value -> { "Google meet meeting" }
                    MeetingType.WEBEX.value -> {  "Webex meeting" }
                    MeetingType.IN_PERSON.value -> {  event.location }
                    else -> event.meetingType
                }
                // Limited to one line with an ellipsis so a long address cannot crowd the avatar
                // group out of the footer row.
                Text(
                    text = locationType,
                    color = MaterialTheme.colorScheme.primary,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style =  MaterialTheme.typography.labelSmall
                )
            }
            // Guests are kept as a comma-separated string; blank entries are skipped
            AvatarGroup(
                names = event.guests.split(",").filter { it.isNotEmpty() },
                maxVisible = 3,
                        size = SeldaroDesignSystem.spacing.sectionGap
            )
        }
    }
}
