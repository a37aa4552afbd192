/*
 * Holds the app's fixed sizes and corner shapes as nested objects and passes colours and
 * typography through from the current Material theme. Components read their tokens here; for
 * example, the top bar uses the 56 dp rowHeight, and the search bar and call-to-action button use
 * the pill shape.
 */
package com.seldaro.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.unit.dp

/** The product's design tokens; colours and type come from the current Material theme. */
object SeldaroDesignSystem {
    /**
     * These properties refer to the nested objects themselves, so SeldaroDesignSystem.spacing.lg
     * and Spacing.lg are the same value.
     */
    val spacing = Spacing
    val shapes = Shapes
    val icons = Icons
    val elevation = Elevation

    /**
     * These getters read MaterialTheme when called, so they work only inside composition and
     * follow whatever theme encloses the caller.
     */
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme

    val typography: Typography
        @Composable @ReadOnlyComposable get() = MaterialTheme.typography

    /** Gaps, paddings and fixed component sizes. */
    object Spacing {
        val none = 0.dp
        val xxs = 2.dp
        val xs = 4.dp
        val sm = 8.dp
        val md = 12.dp
        val lg = 16.dp
        val xl = 24.dp
        val xxl = 32.dp
        val xxxl = 40.dp
        val huge = 48.dp
        val celebration = 96.dp
        /**
         * Several tokens share a value: minTouch and huge are both 48 dp, and touchCompact,
         * touchPlus and rowHeight are all 56 dp. Each is a separate value, so changing one leaves
         * the others as they are.
         */
        val minTouch = 48.dp
        val touchCompact = 56.dp
        val touchPlus = 56.dp
        val iconCompact = 24.dp
        val iconSmall = 18.dp
        val buttonCompact = 36.dp
        val rowHeight = 56.dp
        val sectionGap = 24.dp
        val logoMedium = 40.dp
        val fabBottomSafe = 88.dp
    }

    /** Corner shapes. */
    object Shapes {
        val small = RoundedCornerShape(8.dp)
        val medium = RoundedCornerShape(12.dp)
        val large = RoundedCornerShape(16.dp)
        val extraLarge = RoundedCornerShape(28.dp)
        val circle = CircleShape
        /**
         * A 50 percent corner radius is half the shorter side, so the ends stay fully round at any
         * height.
         */
        val pill = RoundedCornerShape(percent = 50)
        val glass = RoundedCornerShape(24.dp)
    }

    /** Icon sizes. */
    object Icons {
        val xs = 16.dp
        val xl = 32.dp
        val hero = 48.dp
    }

    /** Tonal and shadow elevations. */
    object Elevation {
        val e2 = 3.dp
    }
}
