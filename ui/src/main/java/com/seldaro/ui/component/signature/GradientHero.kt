package com.seldaro.ui.component.signature

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

/**
 * The signature hero: full width and 60 % of the available height, with a vertical gradient from
 * the primary container into the surface. The height is bounded so that a caller's column keeps
 * room below it.
 */
@Composable
fun GradientHero(content: @Composable BoxScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.6f)
            .background(Brush.verticalGradient(listOf(colors.primaryContainer, colors.surface))),
        content = content,
    )
}
