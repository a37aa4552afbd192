/*
 * Renders a full-width outlined form field whose text the caller holds; each edit arrives through
 * onValueChange and shows only once it is written back into value.
 */
package com.seldaro.ui.component.input

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.seldaro.ui.theme.SeldaroDesignSystem

/** A full-width form field; an empty [label] or [placeholder] is not shown. */
@Composable
fun SeldaroTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "",
    placeholder: String = "",
    isPassword: Boolean = false,
    singleLine: Boolean = true,
    maxLines: Int = 1,
) {
    // Passing null drops the label or placeholder slot instead of showing empty text. maxLines is
    // forced to 1 whenever singleLine is true, so it only matters for multi-line fields; for
    // example, singleLine = false with maxLines = 4 lets the field grow to four lines. isPassword
    // masks only the displayed characters, and value still holds the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = if (label.isNotEmpty()) ({ Text(label) }) else null,
        placeholder = if (placeholder.isNotEmpty()) ({ Text(placeholder) }) else null,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        shape = SeldaroDesignSystem.shapes.medium,
    )
}
