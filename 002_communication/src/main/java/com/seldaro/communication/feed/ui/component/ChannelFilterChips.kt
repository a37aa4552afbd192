/*
 * Draws a horizontally scrolling row of pill-shaped chips, one per string in channels, and
 * highlights the chip whose position equals selectedIndex. Selection is not stored here: the
 * caller owns selectedIndex and must update it from onSelect, which receives the tapped chip's
 * index. The row changes its look only after the caller recomposes it with the new index. Only the
 * scroll position is kept locally.
 */
package com.seldaro.communication.feed.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun ChannelFilterChips(
    channels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    // Remembered across recompositions, so the row keeps its scroll offset when a new
    // selectedIndex redraws it.
    val scrollState = rememberScrollState()
    Row(
        modifier = Modifier
            .horizontalScroll(scrollState)
            .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm)
    ) {
        // Selection matches by position, so duplicate names stay distinct, and an index outside 0
        // until channels.size, such as -1, leaves every chip unselected.
        channels.forEachIndexed { index, channel ->
            val isSelected = index == selectedIndex
            
            val backgroundColor = if (isSelected) 
                MaterialTheme.colorScheme.primary 
            else 
                MaterialTheme.colorScheme.surfaceContainerLow
            
            val contentColor = if (isSelected) 
                MaterialTheme.colorScheme.onPrimary 
            else 
                MaterialTheme.colorScheme.onSurface

            val borderColor = if (isSelected) 
                MaterialTheme.colorScheme.primary 
            else 
                MaterialTheme.colorScheme.onSurfaceVariant

            Box(
                modifier = Modifier
                    .clip(SeldaroDesignSystem.shapes.extraLarge)
                    .background(backgroundColor)
                    .border(SeldaroDesignSystem.spacing.none, borderColor, SeldaroDesignSystem.shapes.extraLarge)
                    .clickable { onSelect(index) }
                    .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.sm),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = channel,
                    color = contentColor,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}
