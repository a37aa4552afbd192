package com.seldaro.communication.event.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
private fun ActivityFeedItem(name: String, action: String, time: String) {
    // Top alignment keeps the avatar beside the first line when the text wraps.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = SeldaroDesignSystem.spacing.xs),
        verticalAlignment = Alignment.Top
    ) {
        // clip comes before background so the fill is drawn inside the circle rather than as a
        // square.
        Box(
            modifier = Modifier.size(SeldaroDesignSystem.spacing.xxxl).clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Default.Person, "Activity author", Modifier.size(SeldaroDesignSystem.spacing.xl), tint = MaterialTheme.colorScheme.onSurfaceVariant) }
        Spacer(Modifier.width(SeldaroDesignSystem.spacing.sm))
        Column {
            // Name and action are joined with one space, e.g. "Ana" and "joined" gives "Ana
            // joined"; an empty action leaves a trailing space.
            Text(text = "$name $action", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
            Text(text = time, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun CommentInputBar(onSend: (String) -> Unit) {
    // The draft survives recomposition but not leaving composition, since plain remember is not
    // saved across configuration changes.
    val comment = remember { mutableStateOf("") }
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(horizontal = SeldaroDesignSystem.spacing.sm, vertical = SeldaroDesignSystem.spacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = {}, modifier = Modifier.size(SeldaroDesignSystem.spacing.iconCompact)) {
            Icon(Icons.Default.AttachFile, "Attach file or media to be determined", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = {}, modifier = Modifier.size(SeldaroDesignSystem.spacing.iconCompact)) {
            Icon(Icons.Default.IosShare, "Share event to be determined", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // weight(1f) gives the field whatever width the fixed-size buttons and spacer leave, so
        // the send button is never pushed off the row.
        OutlinedTextField(
            value = comment.value,
            onValueChange = { comment.value = it },
            modifier = Modifier.weight(1f).height(SeldaroDesignSystem.spacing.buttonCompact),
            placeholder = { Text("Type a comment...") },
            singleLine = true,
            shape = SeldaroDesignSystem.shapes.extraLarge,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent
            )
        )
        Spacer(Modifier.width(SeldaroDesignSystem.spacing.xs))
        // Sends the text exactly as typed, without trimming, but only when it has a non-space
        // character; whitespace-only input is ignored and kept in the field. The field clears only
        // after onSend returns.
        IconButton(
            onClick = { if (comment.value.isNotBlank()) { onSend(comment.value); comment.value = "" } },
            modifier = Modifier.size(SeldaroDesignSystem.spacing.huge).background(MaterialTheme.colorScheme.primary, CircleShape)
        ) { Icon(Icons.AutoMirrored.Filled.Send, "Send comment to be determined", tint = Color.White, modifier = Modifier.size(SeldaroDesignSystem.spacing.iconSmall)) }
    }
}
