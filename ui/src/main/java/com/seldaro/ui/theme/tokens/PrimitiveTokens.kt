package com.seldaro.ui.theme.tokens

import androidx.compose.ui.unit.dp

/** Raw size values for the few places that need one outside the semantic scale. */
object PrimitiveTokens {
    val space6 = 6.dp
    val space14 = 14.dp
    val space28 = 28.dp
    val space160 = 160.dp
    val radius4 = 4.dp
    val radius16 = 16.dp
}
