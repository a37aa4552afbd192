package com.seldaro.ui.component.avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.seldaro.ui.theme.SeldaroDesignSystem

/** A round avatar of [size]. Images are not loaded: [imageUrl] is ignored and a plain circle is drawn. */
@Composable
fun AvatarWithBadge(imageUrl: String, size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            .background(MaterialTheme.colorScheme.secondaryContainer, SeldaroDesignSystem.shapes.circle),
    )
}
