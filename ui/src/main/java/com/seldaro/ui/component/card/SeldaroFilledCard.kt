/*
 * Passes its shape, colours, modifier and column content straight to the Material Card, so each
 * caller must choose the shape and colours. It sets no padding or elevation, which leaves Card's
 * defaults.
 */
package com.seldaro.ui.component.card

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/** A filled card holding [content] in a column. */
@Composable
fun SeldaroFilledCard(
    shape: Shape,
    colors: CardColors,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(modifier = modifier, shape = shape, colors = colors, content = content)
}
