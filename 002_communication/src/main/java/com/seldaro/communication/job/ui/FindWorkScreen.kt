package com.seldaro.communication.job.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The fixed column width keeps every item the same size, so a row of them lines up evenly whatever
 * the label length.
 */
@Composable
private fun ServiceItem(name: String, icon: ImageVector) {
    Column(
        modifier = Modifier.width(SeldaroDesignSystem.spacing.rowHeight),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // clip must come before background. Otherwise the tint fills the square bounds instead of
        // the circle.
        Box(
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.touchPlus)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // The icon is smaller than its circle, and contentAlignment centres it, leaving a
            // tinted ring around it.
            Icon(
                imageVector = icon,
                contentDescription = name,
                modifier = Modifier.size(SeldaroDesignSystem.spacing.sectionGap),
                tint = MaterialTheme.colorScheme.primary
            )
        }
        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
        // A single line keeps every item the same height. Longer names are cut off at the column
        // width.
        Text(
            text = name,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}
