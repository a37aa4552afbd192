package com.seldaro.communication.task.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Shared icon contents for the task card's action buttons
internal object ComposableSingletonsTaskCardKt {
    /**
     * Held as object properties, so each icon lambda is built once and reused; both icons share
     * the onSurfaceVariant tint.
     */
    val `lambda$1429220923`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Share, contentDescription = "Share",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val `lambda$7157284`: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert, contentDescription = "More",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
