/*
 * Draws a labelled education entry: an "Education:" caption, then a row with a square icon tile on
 * the left and a column of up to three text lines on the right. The icon tile is drawn whichever
 * strings are filled.
 */
package com.seldaro.communication.profile.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The education counterpart of [ProfessionalInfoCard]: every field defaults to an empty string and each empty
 * field drops its line, so with no arguments only the header and the icon box render.
 */
@Composable
fun EducationalInfoCard(
    institution: String = "",
    degree: String = "",
    duration: String = "",
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = SeldaroDesignSystem.spacing.xs)) {
        Text(
            text = "Education:",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))
        Row(modifier = Modifier.fillMaxWidth()) {
            // The tile side is spacing.huge and the centred icon spacing.xxl, so the margin around
            // the icon is set by those two tokens. Clip comes before background, so the fill
            // follows the small shape's corners.
            Box(
                modifier = Modifier
                    .size(SeldaroDesignSystem.spacing.huge)
                    .clip(SeldaroDesignSystem.shapes.small)
                    .background(MaterialTheme.colorScheme.surfaceContainerLow),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.School,
                    contentDescription = "Institution",
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.md))
            Column {
                // Institution is the only line in bold onSurface, making it the heading of the
                // text column.
                if (institution.isNotEmpty()) {
                    Text(
                        text = institution,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
                    )
                }
                // Degree then duration, in that fixed order and the muted small style; with degree
                // empty and duration "4 years", one line "4 years" sits directly under the
                // institution.
                listOf(degree, duration).filter { it.isNotEmpty() }.forEach {
                    Text(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
