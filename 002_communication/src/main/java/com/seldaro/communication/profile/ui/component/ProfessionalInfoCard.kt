/*
 * Renders a read-only experience section: a fixed header label, then a row pairing a business icon
 * in a tinted box with a column of text lines built from the parameters. Each detail line appears
 * only when its source string is non-empty, so callers control the layout simply by passing or
 * omitting values. All spacing, sizes and shapes come from the shared design-system tokens, and
 * colours come from the current theme.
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
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Every parameter defaults to an empty string, and empty means "not shown"; with all five left
 * empty, only the header and the icon box render, and the details column stays empty.
 */
@Composable
fun ProfessionalInfoCard(
    jobTitle: String = "",
    company: String = "",
    employmentType: String = "",
    duration: String = "",
    description: String = ""
) {
    // Horizontal padding is zero, so the card spans the parent's full width edge to edge; only
    // vertical xs padding separates it from neighbours.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = SeldaroDesignSystem.spacing.xs)
    ) {
        // Section Header
        Text(
            text = "Experience:",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )

        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

        Row(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // Company icon placeholder
            Box(
                modifier = Modifier
                    .size(SeldaroDesignSystem.spacing.huge)
                    .clip(SeldaroDesignSystem.shapes.small)
                    .background(MaterialTheme.colorScheme.surfaceContainerLow),
                contentAlignment = Alignment.Center
            ) {
                // The same business icon is drawn for every card, whatever the company value; its
                // accessibility label is also fixed.
                Icon(
                    imageVector = Icons.Default.Business,
                    contentDescription = "Company",
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // This gap sits between the icon box and the text column.
            Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.md))

            // Professional details
            Column {
                if (jobTitle.isNotEmpty()) {
                    Text(
                        text = jobTitle,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
                
                // Company and employment type share one line, which is skipped only when both are
                // empty.
                if (company.isNotEmpty() || employmentType.isNotEmpty()) {
                    // Empty parts are dropped before joining, so no stray separator appears: ("A",
                    // "B") gives "A • B", while ("A", "") or ("", "A") gives just "A".
                    Text(
                        text = listOf(company, employmentType)
                            .filter { it.isNotEmpty() }
                            .joinToString(" • "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                
                if (duration.isNotEmpty()) {
                    Text(
                        text = duration,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                
                // The spacer sits inside the check, so the extra gap above the description exists
                // only when a description is shown.
                if (description.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
                    Text(
                        text = description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
