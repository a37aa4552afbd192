/*
 * Renders an RSVP prompt row: a "Going?" label followed by pill-shaped tappable chips for Yes,
 * Maybe and No, each calling its own caller-supplied callback. It keeps no state, so the caller
 * must track and show any chosen answer.
 */
package com.seldaro.communication.event.ui.component

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun RsvpButtons(
    onYes: () -> Unit,
    onMaybe: () -> Unit,
    onNo: () -> Unit
) {
    // spacedBy puts the same sm gap between the label and each chip; fillMaxWidth widens the row,
    // but the chips keep their content width.
    Row(
        Modifier.fillMaxWidth().padding(vertical = SeldaroDesignSystem.spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Going?", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // Pairing labels with callbacks lets one loop build the chips in fixed order; clip comes
        // before clickable so the ripple stays inside the rounded shape, and padding after
        // clickable keeps the padded area tappable.
        listOf("Yes" to onYes, "Maybe" to onMaybe, "No" to onNo).forEach { (label, action) ->
            Box(
                Modifier
                    .clip(SeldaroDesignSystem.shapes.extraLarge)
                    .border(SeldaroDesignSystem.spacing.none, MaterialTheme.colorScheme.onSurfaceVariant, SeldaroDesignSystem.shapes.extraLarge)
                    .clickable { action() }
                    .padding(horizontal = SeldaroDesignSystem.spacing.xl, vertical = SeldaroDesignSystem.spacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
            }
        }
    }
}
