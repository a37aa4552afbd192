package com.seldaro.communication.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.seldaro.ui.theme.SeldaroDesignSystem

/** Renders one attachment thumbnail with a remove badge in the top-end corner. */
class TaskDetailAttachmentItem(
    private val items: List<String>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val attachment = items[index]
        // Clip comes before background, so the fill follows the small shape instead of a square.
        Box(
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.rowHeight)
                .clip(SeldaroDesignSystem.shapes.small)
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = "Attachment",
                modifier = Modifier.size(SeldaroDesignSystem.spacing.xxxl),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Declared after the centred icon, so it draws on top. TopEnd alignment overrides the
            // parent's centring for this child alone. Padding precedes size, so the lg badge sits
            // xxs inside the corner, and the circle clip matches that lg square.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(SeldaroDesignSystem.spacing.xxs)
                    .size(SeldaroDesignSystem.spacing.lg)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable { },
                contentAlignment = Alignment.Center
            ) {
                // The md icon is centred inside the lg badge.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Remove",
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.md),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    }
}
