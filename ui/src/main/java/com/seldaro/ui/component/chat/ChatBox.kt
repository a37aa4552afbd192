/*
 * A controlled message input row. The caller owns the TextFieldValue, gets each edit through
 * onValueChange and receives the text on send. The attachment button appears only when a handler
 * is passed.
 */
package com.seldaro.ui.component.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The message input row: an attachment button when [onAttachmentClick] is given, the text field,
 * and a send button that hands the current text to [onSend]. Clearing the field is the caller's job.
 */
@Composable
fun ChatBox(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onSend: (String) -> Unit,
    modifier: Modifier = Modifier,
    onAttachmentClick: (() -> Unit)? = null,
) {
    val spacing = SeldaroDesignSystem.spacing
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.sm, vertical = spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no handler, no button is drawn at all, and the field starts at the row's left
        // padding.
        if (onAttachmentClick != null) {
            IconButton(onClick = onAttachmentClick) {
                Icon(Icons.Default.AttachFile, contentDescription = "Attach")
            }
        }
        // weight(1f) gives the field the width left over after the buttons. It grows up to four
        // lines and then scrolls.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Message") },
            maxLines = 4,
            shape = SeldaroDesignSystem.shapes.extraLarge,
        )
        // Send is disabled while the text is empty or only whitespace, so a tap never hands a
        // blank string to onSend. The text is passed untrimmed, so leading and trailing spaces
        // reach the caller.
        IconButton(onClick = { onSend(value.text) }, enabled = value.text.isNotBlank()) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
        }
    }
}
