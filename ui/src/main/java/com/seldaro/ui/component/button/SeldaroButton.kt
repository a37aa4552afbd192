/*
 * Wraps the Material button so that each primary action fills the width and uses the medium shape.
 * Its height is at least the design system's minimum touch size.
 */
package com.seldaro.ui.component.button

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ui.theme.SeldaroDesignSystem

/** The primary action button: full width, showing [text]. */
@Composable
fun SeldaroButton(text: String, onClick: () -> Unit) {
    // heightIn sets only a lower limit, so larger text can make the button taller.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = SeldaroDesignSystem.spacing.minTouch),
        shape = SeldaroDesignSystem.shapes.medium,
    ) {
        Text(text)
    }
}
