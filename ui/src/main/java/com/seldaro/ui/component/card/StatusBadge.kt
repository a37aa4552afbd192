package com.seldaro.ui.component.card

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.seldaro.ui.theme.SeldaroDesignSystem

/** Colours of a status badge by level. */
object StatusBadgeColors {
    val high = Color(0xFFD32F2F)
    val medium = Color(0xFFF9A825)
    val low = Color(0xFF388E3C)
}

/** A small pill showing [label] in [color] on a light tint of it. */
@Composable
fun StatusBadge(label: String, color: Color) {
    val spacing = SeldaroDesignSystem.spacing
    Text(
        text = label,
        color = color,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), SeldaroDesignSystem.shapes.pill)
            .padding(horizontal = spacing.sm, vertical = spacing.xxs),
    )
}
