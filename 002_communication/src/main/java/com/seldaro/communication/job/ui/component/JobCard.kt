/*
 * Builds a vertical card from Compose layout pieces: a fixed-height placeholder band on top, then
 * a padded column holding the job's headline, description, company and rating row, an optional
 * salary range and a full-width action button. All sizes, shapes and spacing come from
 * SeldaroDesignSystem, and colors from the MaterialTheme color scheme, except containerColor,
 * which a caller may override. No state is remembered between recompositions; the text comes from
 * the Job passed in, so passing a different Job redraws the card with its values. Both callbacks
 * receive that same Job instance, leaving navigation or chat handling to the caller.
 */
package com.seldaro.communication.job.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.core.feature.job.model.Job
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Renders one job as a card. The surface reports the tapped job to onClick, the button to
 * onActionClick (onClick when not given).
 */
@Composable
fun JobCard(
    job: Job,
    onClick: (Job) -> Unit,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainerLowest,
    onActionClick: (Job) -> Unit = onClick,
) {
    // Modifier order matters here: padding comes before clip and background, so the outer spacing
    // stays a transparent margin around the card. Clickable comes after clip, so the press ripple
    // follows the rounded shape and taps in the margin do not count. Moving clickable ahead of
    // padding would make the margin tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.xs)
            .clip(SeldaroDesignSystem.shapes.medium)
            .background(containerColor)
            .clickable { onClick(job) }
    ) {
        // Image placeholder area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(SeldaroDesignSystem.spacing.logoMedium)
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.Center
        ) {
            // The image area always shows this static icon and reads no Job field; the 0.4 alpha
            // keeps it muted against the band's background.
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = "Job image placeholder",
                modifier = Modifier.size(SeldaroDesignSystem.spacing.huge),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
            )
        }

        // Content
        Column(
            modifier = Modifier.padding(SeldaroDesignSystem.spacing.md)
        ) {
            // Headline and description are each capped at one line with an ellipsis, so long text
            // does not change the card's height.
            Text(
                text = job.headline,
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = FontWeight.Bold
                )
            )

            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxs))

            Text(
                text = job.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )

            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No line limit is set on the company name, so a long name can wrap while the
                // rating cluster stays vertically centered at the row's end.
                Text(
                    text = job.companyName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = "Rating",
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.md),
                        tint = MaterialTheme.colorScheme.tertiary
                    )
                    Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xxs))
                    Text(
                        text = "4.5",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // The salary line checks only minSalary. For example, minSalary "50k" and maxSalary
            // "70k" render as "50k - 70k", while an empty minSalary drops both this text and its
            // spacer.
            if (job.minSalary.isNotEmpty()) {
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxs))
                Text(
                    text = "${job.minSalary} - ${job.maxSalary}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Medium
                    )
                )
            }

            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

            // The Button handles its own taps, so pressing it calls onActionClick and does not
            // also trigger the card's clickable. Zero content padding lets the label fit inside
            // the compact height.
            Button(
                onClick = { onActionClick(job) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(SeldaroDesignSystem.spacing.iconCompact),
                shape = SeldaroDesignSystem.shapes.small,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("Chat", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
