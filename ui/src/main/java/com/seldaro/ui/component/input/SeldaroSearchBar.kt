/*
 * Renders a full-width, one-line search field with a search icon and a pill-shaped outline. The
 * caller owns the text: edits come back through onValueChange and must be written back into value
 * for typing to appear.
 */
package com.seldaro.ui.component.input

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ui.theme.SeldaroDesignSystem

/** A full-width, one-line search field. */
@Composable
fun SeldaroSearchBar(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    val spacing = SeldaroDesignSystem.spacing
    // Side padding is lg (16 dp) and vertical padding is xs (4 dp). The icon has no content
    // description, so accessibility services skip it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.lg, vertical = spacing.xs),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
        shape = SeldaroDesignSystem.shapes.pill,
    )
}
