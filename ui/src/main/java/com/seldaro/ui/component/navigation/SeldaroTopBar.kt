/*
 * Draws a fixed-height top bar in the theme's primary colour. It holds an optional back button, a
 * one-line title and an optional trailing slot, all centred vertically in one row.
 */
package com.seldaro.ui.component.navigation

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ui.theme.SeldaroDesignSystem

/** A screen's top bar in the primary colour: a back arrow when [onBack] is given, the [title], and an optional [trailingIcon]. */
@Composable
fun SeldaroTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    val spacing = SeldaroDesignSystem.spacing
    // The icon and title take their colour from contentColor (onPrimary), since neither sets its
    // own.
    Surface(color = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) {
        // The height is rowHeight (56 dp) and the side padding only 4 dp, so the back button sits
        // close to the edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(spacing.rowHeight)
                .padding(horizontal = spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no onBack, the title starts at the bar's edge plus its own md padding.
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            }
            // weight(1f) gives the title all the width the icons leave free, so a long title ends
            // in an ellipsis instead of pushing the trailing icon off the bar.
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = spacing.md),
            )
            // The trailing slot is drawn at its own size after the title, and the caller supplies
            // any button and its click handling.
            trailingIcon?.invoke()
        }
    }
}
