/*
 * Renders one task as a card. A header row shows the status badge on the left and two icon buttons
 * on the right. Below it sits a rounded panel with the title, description, date range and assignee
 * avatars. Everything shown is read straight from the SeldaroTask passed in, and the only outward
 * signal is onClick, which receives that same task object when the panel is tapped.
 */
package com.seldaro.communication.task.ui.component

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
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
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
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.ui.component.avatar.AvatarGroup
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Holds no state of its own, so it redraws purely from the task argument; callers get the whole
 * task back in onClick rather than an identifier.
 */
@Composable
fun TaskCard(task: SeldaroTask, onClick: (SeldaroTask) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.xs),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween puts the badge against the left edge and the icon pair against the right,
        // whatever the badge's width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TaskStatusBadge(task.status)

            Row(
                verticalAlignment = Alignment.Top
            ) {
                // Both icon buttons use the same spacing token as their size, so the pair stays
                // aligned and evenly sized.
                IconButton(onClick = {}, modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl)) {
                    Icon(Icons.Default.Share, contentDescription = "Share", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
                IconButton(onClick = {}, modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl)) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))

        // Modifier order matters here. Clip comes before background so the fill takes the medium
        // shape, and clickable comes before padding so the whole panel, padding included, is the
        // touch target. Only this panel reacts to taps; the header row above lies outside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(SeldaroDesignSystem.shapes.medium)
                .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                .clickable { onClick(task) }
                .padding(SeldaroDesignSystem.spacing.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title and description are each capped at two lines with an ellipsis, which keeps the
            // card's height bounded however long the text is.
            Text(
                text = task.title,
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))

            Text(
                text = task.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall
            )

            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Date
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.CalendarMonth,
                        contentDescription = "Date",
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.md),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))

                    // Concatenates the two raw strings as given, with no formatting. For example,
                    // startDate "s" and dueDate "d" show as "s - d", and an empty startDate still
                    // leaves the separator, giving " - d".
                    Text(
                        text = task.startDate + " - " + task.dueDate,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // assignees
                val assignees = task.assignedTo.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                // assignedTo is parsed as a comma-separated string. For example, "a, b,,c " splits
                // into four pieces, each is trimmed, and the empty piece is dropped, leaving three
                // names. maxVisible passes a limit of three to AvatarGroup, and the sectionGap
                // spacing token serves as the avatar size.
                AvatarGroup(names = assignees, maxVisible = 3, size = SeldaroDesignSystem.spacing.sectionGap)
            }
        }
    }
}
