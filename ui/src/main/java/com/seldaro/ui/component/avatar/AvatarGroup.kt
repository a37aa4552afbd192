/*
 * Draws a row of overlapping round badges, each showing a name's initials. AvatarGroup caps and
 * lays out the names, InitialsCircle draws one badge, and initials takes the first letters of the
 * name's first two words.
 */
package com.seldaro.ui.component.avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seldaro.ui.theme.SeldaroDesignSystem

/** Overlapping initials circles for the first [maxVisible] of [names]. */
@Composable
fun AvatarGroup(names: List<String>, maxVisible: Int = 3, size: Dp) {
    // A negative gap makes the circles overlap by a third of their size.
    Row(horizontalArrangement = Arrangement.spacedBy(-size / 3)) {
        // Names past maxVisible are dropped and no count of them is shown. An empty list or a
        // maxVisible of 0 draws an empty row, and a negative maxVisible makes take throw.
        names.take(maxVisible).forEach { name ->
            InitialsCircle(name, size)
        }
    }
}

@Composable
private fun InitialsCircle(name: String, size: Dp) {
    val colors = MaterialTheme.colorScheme
    // The 1 dp border in the surface colour outlines each circle, which keeps its edge visible
    // where it overlaps its neighbour.
    Box(
        modifier = Modifier
            .size(size)
            .background(colors.secondaryContainer, SeldaroDesignSystem.shapes.circle)
            .border(1.dp, colors.surface, SeldaroDesignSystem.shapes.circle),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is 40% of the diameter, so a 40 dp circle gets 16 sp text. A blank name
        // gives an empty string here.
        Text(
            text = initials(name),
            color = colors.onSecondaryContainer,
            style = TextStyle(fontSize = (size.value * 0.4f).sp),
        )
    }
}

/** Up to two initials: "ana lee" gives "AL", "ana" gives "A". */
private fun initials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }
