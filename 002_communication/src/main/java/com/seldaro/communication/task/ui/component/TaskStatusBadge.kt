/*
 * Draws a small rounded badge for a task's status. The status picks one theme color and a fixed
 * English label. That color is used three ways: faintly for the chip background, at full strength
 * for a leading dot, and for the label text.
 */
package com.seldaro.communication.task.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun TaskStatusBadge(
    status: TaskStatus,
    modifier: Modifier = Modifier
) {
    // Because the when is used as an expression with no else, it must cover every TaskStatus, so a
    // new status will not compile until it gets a branch here. BLOCKED and CANCELLED share the
    // error color and differ only by label.
    val (color, label) = when (status) {
        TaskStatus.TODO -> MaterialTheme.colorScheme.secondary to "To do"
        TaskStatus.IN_PROGRESS -> MaterialTheme.colorScheme.primary to "In Progress"
        TaskStatus.BLOCKED -> MaterialTheme.colorScheme.error to "Blocked"
        TaskStatus.ON_HOLD -> MaterialTheme.colorScheme.outline to "On hold"
        TaskStatus.COMPLETED -> MaterialTheme.colorScheme.tertiary to "Completed"
        TaskStatus.CANCELLED -> MaterialTheme.colorScheme.error to "Cancelled"
    }

    // Clip comes before background so the 12% tint follows the rounded shape. Padding comes after
    // background so the padded area is tinted too.
    Row(
        modifier = modifier
            .clip(SeldaroDesignSystem.shapes.medium)
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = SeldaroDesignSystem.spacing.sm, vertical = SeldaroDesignSystem.spacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot takes the sm spacing value as its size.
        Box(
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.sm)
                .clip(CircleShape)
                .background(color)
        )

        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))

        // The label is drawn in the full status color over its own faint tint.
        Text(
            text = label,
            color = color,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium)
        )
    }
}
