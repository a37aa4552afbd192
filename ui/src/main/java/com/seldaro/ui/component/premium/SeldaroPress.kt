package com.seldaro.ui.component.premium

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

/** Makes the element pressable: a press runs [onClick]. */
fun Modifier.seldaroPress(onClick: () -> Unit): Modifier = clickable(onClick = onClick)
