package com.seldaro.communication.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.TaskPriority
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun TaskActivityFeedItem(name: String, action: String, time: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = SeldaroDesignSystem.spacing.xs),
        verticalAlignment = Alignment.Top
    ) {
        // clip comes before background so the fill is drawn as a circle behind the icon.
        Box(
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.xxxl)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.Person,
                contentDescription = "Activity author",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(SeldaroDesignSystem.spacing.xl)
            )
        }
        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.sm))
        Column {
            // Name and action are joined by one space, so an empty action leaves a trailing space.
            Text("$name $action", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
            Text(time, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Single-line comment composer that owns its own draft text and hands finished comments to onSend.
 */
@Composable
fun TaskCommentInputBar(onSend: (String) -> Unit) {
    // remember keeps the draft across recompositions only; it is lost when this bar leaves the
    // composition.
    var comment by remember { mutableStateOf("") }
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = SeldaroDesignSystem.spacing.sm, vertical = SeldaroDesignSystem.spacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = { }, modifier = Modifier.size(SeldaroDesignSystem.spacing.iconCompact)) { IconArt("plus") }
        IconButton(onClick = { }, modifier = Modifier.size(SeldaroDesignSystem.spacing.iconCompact)) { IconArt("camera") }
        
        // weight(1f) gives the field all width left after the fixed-size buttons. Both borders are
        // transparent, so only the filled container marks the field.
        OutlinedTextField(
            value = comment,
            onValueChange = { comment = it },
            modifier = Modifier.weight(1f).height(SeldaroDesignSystem.spacing.buttonCompact),
            shape = SeldaroDesignSystem.shapes.extraLarge,
            placeholder = { Text("Add a comment...", style = MaterialTheme.typography.bodyMedium) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent
            ),
            singleLine = true
        )
        
        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
        // The text is sent as typed, untrimmed, and only when it holds a non-space character.
        // onSend runs before the field is cleared, so it receives the full value; blank input is
        // ignored and left in the field.
        IconButton(
            onClick = { if (comment.isNotBlank()) { onSend(comment); comment = "" } },
            modifier = Modifier.size(SeldaroDesignSystem.spacing.huge).background(MaterialTheme.colorScheme.primary, CircleShape)
        ) {
            IconArt("paper_plane")
        }
    }
}

/** The comment bar's icons by name: "plus", "camera" and "paper_plane" (the send arrow, on the primary circle). */
@Composable
fun IconArt(name: String) {
    when (name) {
        "plus" -> Icon(Icons.Filled.Add, contentDescription = "Add", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        "camera" -> Icon(Icons.Filled.CameraAlt, contentDescription = "Camera", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        "paper_plane" -> Icon(
            Icons.AutoMirrored.Filled.Send, contentDescription = "Send",
            modifier = Modifier.size(SeldaroDesignSystem.spacing.xl), tint = MaterialTheme.colorScheme.onPrimary
        )
    }
}

/** The task's edit form: title, description, due date and priority, handed to [onSave] together. */
@Composable
fun TaskEditFields(task: SeldaroTask, onSave: (title: String, description: String, dueDate: String, priority: String) -> Unit) {
    val title = remember { mutableStateOf(task.title) }
    val description = remember { mutableStateOf(task.description) }
    val dueDate = remember { mutableStateOf(task.dueDate) }
    val priority = remember { mutableStateOf(task.priority) }
    Column(verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm)) {
        SeldaroTextField(value = title.value, onValueChange = { title.value = it }, label = "Task Title")
        SeldaroTextField(value = description.value, onValueChange = { description.value = it }, label = "Description")
        SeldaroTextField(value = dueDate.value, onValueChange = { dueDate.value = it }, label = "Due Date")
        Row(horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm)) {
            TaskPriority.entries.forEach { level ->
                FilterChip(
                    selected = priority.value == level, onClick = { priority.value = level },
                    label = { Text(level.value.lowercase().replaceFirstChar { it.uppercase() }) }
                )
            }
        }
        SeldaroButton("Save") { onSave(title.value.trim(), description.value.trim(), dueDate.value.trim(), priority.value.value) }
    }
}

/** A field and a button that hand a new subtask's title to [onAdd]; blank titles stay in the field. */
@Composable
fun TaskAddSubtaskBar(onAdd: (String) -> Unit) {
    var title by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = title, onValueChange = { title = it }, modifier = Modifier.weight(1f),
            placeholder = { Text("Add a subtask") }, singleLine = true
        )
        IconButton(onClick = { if (title.isNotBlank()) { onAdd(title); title = "" } }) {
            Icon(Icons.Filled.Add, contentDescription = "Add subtask")
        }
    }
}
