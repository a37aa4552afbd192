package com.seldaro.communication.feed.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Holds one shared icon lambda for the card's overflow button, rather than building it on each
 * use.
 */
internal object ComposableSingletonsFeedPostCardKt {
  val lambda: @Composable (() -> Unit) = {
    Icon(
      imageVector = Icons.Default.MoreVert,
      contentDescription = "More",
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
