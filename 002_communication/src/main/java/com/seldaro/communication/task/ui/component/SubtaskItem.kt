/*
 * Shows one subtask row that switches between its title and an inline editor. A local draft drives
 * the switch: null shows the title, and text shows the editor holding that text. Tapping the title
 * seeds the draft with the current title. Saving passes the draft to onRename and clears it, while
 * the checkbox and bin work the same in either mode.
 */
package com.seldaro.communication.task.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * One subtask: the checkbox hands the tapped [subtask] to [onClick]; tapping the title edits it and the check
 * hands the new title to [onRename]; the bin calls [onDelete].
 */
@Composable
fun SubtaskItem(
    subtask: SubTask,
    onClick: (SubTask) -> Unit,
    onRename: (String) -> Unit = {},
    onDelete: () -> Unit = {},
) {
    // Keyed on the title, so when the caller passes a subtask with a different title the draft
    // resets to null and any open edit is dropped.
    val draft = remember(subtask.title) { mutableStateOf<String?>(null) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = SeldaroDesignSystem.spacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The new checked value is ignored; the box changes only when the caller passes back a
        // subtask with a different isCompleted.
        Checkbox(checked = subtask.isCompleted, onCheckedChange = { onClick(subtask) })
        val editing = draft.value
        if (editing == null) {
            Text(
                text = subtask.title,
                modifier = Modifier.weight(1f).clickable { draft.value = subtask.title },
                style = MaterialTheme.typography.bodyMedium,
                textDecoration = if (subtask.isCompleted) TextDecoration.LineThrough else null,
                color = MaterialTheme.colorScheme.onSurface
            )
        } else {
            OutlinedTextField(value = editing, onValueChange = { draft.value = it }, modifier = Modifier.weight(1f), singleLine = true)
            // The text goes out as typed, neither trimmed nor checked for blank; the row then
            // shows subtask.title until the caller supplies a new one.
            IconButton(onClick = { onRename(editing); draft.value = null }) {
                Icon(Icons.Filled.Check, contentDescription = "Save subtask")
            }
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Filled.Delete, contentDescription = "Delete subtask", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
