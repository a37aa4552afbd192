/*
 * Renders a pill-shaped button showing an icon, an 8 dp gap and a label, at least 56 dp tall.
 */
package com.seldaro.ui.component.premium

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.seldaro.ui.theme.SeldaroDesignSystem

/** The prominent call-to-action button: [leadingIcon] then [text]. */
@Composable
fun PremiumCTA(
    text: String,
    onClick: () -> Unit,
    leadingIcon: ImageVector,
    modifier: Modifier = Modifier,
) {
    val spacing = SeldaroDesignSystem.spacing
    // heightIn sets only a minimum, so a larger label font can make the button taller. The
    // caller's modifier is applied before that minimum.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = spacing.touchPlus),
        shape = SeldaroDesignSystem.shapes.pill,
    ) {
        // The icon has no content description because the label beside it names the action.
        Icon(leadingIcon, contentDescription = null)
        Spacer(Modifier.width(spacing.sm))
        Text(text)
    }
}
