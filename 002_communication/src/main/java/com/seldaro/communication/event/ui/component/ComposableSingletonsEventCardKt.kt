package com.seldaro.communication.event.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and shared by every caller.
 */
internal object ComposableSingletonsEventCardKt {
  /**
   * Tint is read from MaterialTheme when drawn, so it follows the current theme.
   */
  internal val lambda1843658699: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = "Share",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  internal val lambda118040706: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "More",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
