/*
 * Shows a user's personal details as a vertical stack of two-column rows, each half pairing an
 * icon with a one-line label. PersonalInfoCard derives the display strings from SeldaroUser
 * (gender label and icon, first name, WhatsApp fallback, null email) and hands each pair to
 * InfoRowPair, which draws the two halves at equal width. A row is dropped when both of its values
 * are empty. Nothing is remembered between recompositions; every value is recomputed from the
 * user.
 */
package com.seldaro.communication.profile.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Female
import androidx.compose.material.icons.filled.Male
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun PersonalInfoCard(
    user: SeldaroUser
) {
    // Only gender codes 1 and 2 get a label; any other value yields an empty string, which later
    // suppresses the whole gender row.
    val genderTextView = when (user.gender) {
        1 -> "Male"
        2 -> "Female"
        else -> ""
    }
    // The Person fallback here is never drawn, because the same codes that reach it produce empty
    // text and the gender row is skipped.
    val genderIconView = when (user.gender) {
        1 -> Icons.Default.Male
        2 -> Icons.Default.Female
        else -> Icons.Default.Person
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SeldaroDesignSystem.spacing.xs),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The right side shows the first space-separated token of the name, e.g. "Ana Lopez" gives
        // "Ana"; split always returns at least one element, so the elvis fallback is not reached,
        // and a name starting with a space gives an empty token.
        InfoRowPair(
            leftIcon = Icons.Default.Person,
            leftValue = user.name,
            rightIcon = Icons.Default.Person,
            rightValue = user.name.split(" ").firstOrNull() ?: ""
        )
        
        // WhatsApp falls back to the mobile number only when it is exactly empty, e.g. whatsapp ""
        // and mobile "555" shows "555" on both sides.
        InfoRowPair(
            leftIcon = Icons.Default.Phone,
            leftValue = user.mobile,
            rightIcon = Icons.Default.Phone,
            rightValue = user.whatsapp.ifEmpty { user.mobile }
        )
        
        // A null email becomes "" on both sides, so InfoRowPair emits nothing for this row.
        InfoRowPair(
            leftIcon = Icons.Default.Email,
            leftValue = user.email ?: "",
            rightIcon = Icons.Default.Email,
            rightValue = user.email ?: ""
        )
        
        if (genderTextView.isNotEmpty()) {
            InfoRowPair(
                leftIcon = genderIconView,
                leftValue = genderTextView,
                rightIcon = genderIconView,
                rightValue = genderTextView
            )
        }
    }
}

@Composable
private fun InfoRowPair(
    leftIcon: ImageVector,
    leftValue: String,
    rightIcon: ImageVector,
    rightValue: String
) {
    // Returning early emits no Row, so a hidden pair also contributes no vertical padding; if only
    // one side is empty, its icon still draws next to blank text.
    if (leftValue.isEmpty() && rightValue.isEmpty()) return
    // The two inner rows each take weight 1, so they split equally the width left after the sm
    // spacer.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SeldaroDesignSystem.spacing.xs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left Side of the row
        Row(
            modifier = Modifier.weight(1.0f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The value text doubles as the icon's content description, so accessibility services
            // read the value.
            Icon(
                imageVector = leftIcon,
                contentDescription = leftValue,
                modifier = Modifier.size(SeldaroDesignSystem.spacing.lg),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
            // A single line with ellipsis keeps long values from wrapping beyond this half's
            // width.
            Text(
                text = leftValue,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        
        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.sm))
        
        // Right Side of the row
        Row(
            modifier = Modifier.weight(1.0f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = rightIcon,
                contentDescription = rightValue,
                modifier = Modifier.size(SeldaroDesignSystem.spacing.lg),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
            Text(
                text = rightValue,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
