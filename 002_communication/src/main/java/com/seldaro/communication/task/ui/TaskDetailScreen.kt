/*
 * Renders the detail page for the task that the view model currently holds as selected, and turns
 * taps into view model calls that take that task's id. Content reads the task from a state flow
 * and lays it out in a lazy column: title, people, due date, status, priority, description,
 * subtasks, attachments and an activity line, with a comment bar pinned below. Edits, status
 * changes, subtask changes and deletion all go through the view model. The screen never changes
 * the task it shows; it redraws when the flow emits a new one. Leaving after a delete is driven by
 * a one-shot effect from the view model, not by the delete tap itself.
 */
package com.seldaro.communication.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.communication.task.ui.component.SubtaskItem
import com.seldaro.communication.task.ui.component.TaskStatusBadge
import com.seldaro.communication.task.viewModel.TaskViewModel
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.TaskPriority
import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.ui.component.avatar.AvatarGroup
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.card.StatusBadge
import com.seldaro.ui.component.card.StatusBadgeColors
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Holds no fields; all state lives in remembered values and the view model created inside Content.
 */
class TaskDetailScreen {
    /**
     * Everything from the top bar down is drawn only while the view model reports a selected task.
     */
    @Composable
    fun Content() {
        val vm = rememberViewModel {
            TaskViewModel()
        }

        // collectAsState without an initial value works only on a StateFlow, so the first frame
        // already shows the flow's current task or null.
        val task: SeldaroTask? by vm.selectedTask.collectAsState()
        // Plain remember, so an open edit form is closed again whenever Content leaves
        // composition, including on a configuration change.
        val editing = remember { mutableStateOf(false) }
        // True while the status dropdown is open; set by tapping the badge and cleared on dismiss
        // or on a choice.
        val statusMenu = remember { mutableStateOf(false) }

        // A deleted task leaves the screen.
        LaunchedEffect(true) {
            // Keyed on a constant, so the collector starts once and runs for as long as Content
            // stays composed; other effect types are received and ignored.
            vm.uiEffect.collect { if (it is TaskUiEffect.NavigateBack) AppNavigator.shared().navigateBackSafe() }
        }

        // While the task is null nothing is drawn, though the effect above is already collecting.
        task?.let { taskData ->

            Column(Modifier.fillMaxSize()) {

                // Delete only asks the view model; the screen leaves when the NavigateBack effect
                // arrives. The edit icon toggles the form, so a second tap closes it and drops
                // unsaved input.
                SeldaroTopBar(
                    title = "Task Detail",
                    onBack = { AppNavigator.shared().navigateBackSafe() },
                    trailingIcon = {
                        IconButton(onClick = { editing.value = !editing.value }) { Icon(Icons.Filled.Edit, "Edit task") }
                        IconButton(onClick = { vm.delete(taskData.id) }) { Icon(Icons.Filled.Delete, "Delete task") }
                    }
                )

                // weight(1f) gives the list all height left after the top bar and the comment bar,
                // which keeps the comment bar fixed at the bottom while the list scrolls.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = SeldaroDesignSystem.spacing.md),
                    verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
                ) {

                    item {
                        Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))

                        // Sends only the id; the new status reaches the badge through the selected
                        // task flow.
                        SeldaroButton(
                            text = "Mark Completed",
                            onClick = {
                                vm.markCompleted(taskData.id)
                            }
                        )
                    }

                    // The form item is added at the top of the list, shifting every later item
                    // down by one while editing.
                    if (editing.value) {
                        item {
                            // The form closes only when the view model hands back a non-null
                            // value; a null result leaves it open with the typed values kept.
                            TaskEditFields(taskData) { title, description, dueDate, priority ->
                                vm.editTask(taskData.id, title, description, dueDate, priority) { if (it != null) editing.value = false }
                            }
                        }
                    }

                    // ================= TITLE =================
                    item {
                        Text(
                            text = taskData.title,
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontWeight = FontWeight.Bold
                            ),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }

                    // ================= THREE COLUMN META =================
                    item {
                        // Three fixed columns in one row with no weights, so each takes the width
                        // of its content.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xxl),
                            verticalAlignment = Alignment.Top
                        ) {

                            // Assigned To
                            Column {
                                Text(
                                    "Assigned to",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )

                                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))

                                // assignedTo is one comma-separated string; for example "Ana,
                                // Bo,,Cy " yields Ana, Bo and Cy, and an empty string yields an
                                // empty list.
                                val users = taskData.assignedTo
                                    .split(",")
                                    .map { it.trim() }
                                    .filter { it.isNotEmpty() }

                                // The split names go in as given; order and duplicates are kept.
                                AvatarGroup(
                                    names = users,
                                    maxVisible = 3,
                                    size = SeldaroDesignSystem.spacing.xxxl
                                )
                            }

                            // Assigned By
                            Column {
                                Text(
                                    "Assigned by",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                Text(
                                    text = taskData.assignedBy,
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        fontWeight = FontWeight.Medium
                                    ),
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                            }

                            // Due Date
                            Column {
                                Text(
                                    "Due date",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                Text(
                                    text = taskData.dueDate,
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        fontWeight = FontWeight.Medium
                                    ),
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                    }

                    // ================= TWO COLUMN: STATUS + PRIORITY =================
                    item {
                        // Status on the left and priority on the right; the row does not fill the
                        // width.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.lg),
                            verticalAlignment = Alignment.Top
                        ) {

                            // Status
                            Column {
                                Text(
                                    "Task Progress",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )

                                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))

                                // Tapping the badge offers the other statuses.
                                Box {
                                    // The clickable modifier is passed to the badge, so only the
                                    // badge's own area opens the menu.
                                    TaskStatusBadge(taskData.status, Modifier.clickable { statusMenu.value = true })
                                    // Placed in the same Box as the badge so the menu opens
                                    // anchored to it.
                                    DropdownMenu(expanded = statusMenu.value, onDismissRequest = { statusMenu.value = false }) {
                                        // Lists every TaskStatus entry in declaration order, the
                                        // task's current status among them.
                                        TaskStatus.entries.forEach { status ->
                                            DropdownMenuItem(text = { TaskStatusBadge(status) }, onClick = {
                                                statusMenu.value = false
                                                vm.setStatus(taskData.id, status)
                                            })
                                        }
                                    }
                                }
                            }

                            // Priority
                            Column {
                                Text(
                                    "Priority",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )

                                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))

                                // A when expression over the enum with no else, so a new
                                // TaskPriority entry will not compile here until it has a color.
                                val priorityColor = when (taskData.priority) {
                                    TaskPriority.HIGH ->
                                        StatusBadgeColors.high

                                    TaskPriority.MEDIUM ->
                                        StatusBadgeColors.medium

                                    TaskPriority.LOW ->
                                        StatusBadgeColors.low
                                }

                                // The label is the priority's value in lower case with its first
                                // letter raised, so a value such as "MEDIUM" shows as "Medium".
                                StatusBadge(
                                    label = taskData.priority.value.lowercase()
                                        .replaceFirstChar { it.uppercase() },
                                    color = priorityColor
                                )
                            }
                        }
                    }

                    // ================= DESCRIPTION =================
                    item {
                        Text(
                            "Description",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
                        Text(
                            taskData.description,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }

                    // ================= SUBTASKS =================
                    if (taskData.subtasks.isNotEmpty()) {

                        // The header and the block below are left out entirely when there are no
                        // subtasks; the add bar further down is always shown.
                        item {
                            Text(
                                "Subtasks",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }

                        item {
                            // Subtasks are drawn with forEach inside one lazy item, so all of them
                            // are composed together rather than lazily.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(SeldaroDesignSystem.shapes.medium)
                                    .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                            ) {
                                // Gives the view model the parent task id together with the
                                // tapped subtask that SubtaskItem passes back.
                                taskData.subtasks.forEach {
                                    // Rename and delete use the id of the subtask being drawn,
                                    // while toggling uses the subtask object SubtaskItem returns.
                                    SubtaskItem(
                                        subtask = it,
                                        onClick = { updated -> vm.toggleSubtask(taskData.id, updated) },
                                        onRename = { title -> vm.renameSubtask(taskData.id, it.id, title) },
                                        onDelete = { vm.deleteSubtask(taskData.id, it.id) }
                                    )
                                }
                            }
                        }
                    }

                    item {
                        // The title arrives untrimmed, as typed, once it holds at least one
                        // non-blank character.
                        TaskAddSubtaskBar(onAdd = { title -> vm.addSubtask(taskData.id, title) })
                    }

                    // ================= ATTACHMENTS =================
                    if (taskData.attachments.isNotEmpty()) {

                        // Header, spacer and file row share one item, so they scroll as one unit.
                        item {
                            Text(
                                "Attachments",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))

                            // Same split rule as the assignee list: pieces are trimmed and empty
                            // ones dropped.
                            val fileList =
                                taskData.attachments
                                    .split(",")
                                    .map { it.trim() }
                                    .filter { it.isNotEmpty() }

                            // A horizontal lazy row nested in the vertical list; its size along
                            // the scroll axis differs, so the nesting is allowed.
                            LazyRow(
                                horizontalArrangement = Arrangement.spacedBy(
                                    SeldaroDesignSystem.spacing.sm
                                )
                            ) {

                                // Attachments are keyed by position, as one name may stand twice
                                items(fileList) { file ->
                                    Text(
                                        text = file,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurface
                                    )
                                }

                                // A trailing item that leaves a gap after the last file name.
                                item {
                                    Spacer(Modifier.width(SeldaroDesignSystem.spacing.sm))
                                }
                            }
                        }
                    }

                    // ================= TASK ACTIVITY =================
                    item {
                        Text(
                            "Task Activity",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    item {
                        // Built only from assignedBy; ifEmpty swaps in "Someone" only for an empty
                        // string, so a name of spaces is shown as it is.
                        TaskActivityFeedItem(
                            name = taskData.assignedBy.ifEmpty { "Someone" },
                            action = "created this task",
                            time = "Today"
                        )
                    }

                    item {
                        Spacer(Modifier.height(SeldaroDesignSystem.spacing.lg))
                    }
                }

                // ================= COMMENT INPUT =================
                TaskCommentInputBar(
                    onSend = { }
                )
            }
        }
    }
}

/**
 * A single activity line: a round placeholder avatar, then the name and action joined by one
 * space, with the time below.
 */
@Composable
fun TaskActivityFeedItem(name: String, action: String, time: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = SeldaroDesignSystem.spacing.xs),
        verticalAlignment = Alignment.Top
    ) {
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
            // Name and action are joined into one Text, so they wrap together as one sentence.
            Text("$name $action", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
            Text(time, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Keeps the typed comment locally and hands it to onSend only on the send button.
 */
@Composable
fun TaskCommentInputBar(onSend: (String) -> Unit) {
    // Local to this bar, so the text survives recomposition of the screen but not its removal from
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
        
        // Takes the width left by the icons and the send button; both borders are transparent, so
        // only the filled container outlines the field.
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
        // A blank comment is ignored and stays in the field; otherwise the text goes out untrimmed
        // and the field is cleared after onSend returns.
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
    // A when statement with no else, so a name outside the three listed draws nothing rather than
    // failing.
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
    // Each field is seeded once from the task when the form first composes; later emissions of the
    // task do not refresh them until the form is closed and reopened.
    val title = remember { mutableStateOf(task.title) }
    val description = remember { mutableStateOf(task.description) }
    val dueDate = remember { mutableStateOf(task.dueDate) }
    val priority = remember { mutableStateOf(task.priority) }
    Column(verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm)) {
        SeldaroTextField(value = title.value, onValueChange = { title.value = it }, label = "Task Title")
        SeldaroTextField(value = description.value, onValueChange = { description.value = it }, label = "Description")
        SeldaroTextField(value = dueDate.value, onValueChange = { dueDate.value = it }, label = "Due Date")
        Row(horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm)) {
            // One chip per TaskPriority entry; since one state holds the choice, exactly one chip
            // is selected at a time.
            TaskPriority.entries.forEach { level ->
                FilterChip(
                    selected = priority.value == level, onClick = { priority.value = level },
                    label = { Text(level.value.lowercase().replaceFirstChar { it.uppercase() }) }
                )
            }
        }
        // Text fields are trimmed before saving, and priority is handed over as its string value
        // rather than the enum.
        SeldaroButton("Save") { onSave(title.value.trim(), description.value.trim(), dueDate.value.trim(), priority.value.value) }
    }
}

/** A field and a button that hand a new subtask's title to [onAdd]; blank titles stay in the field. */
@Composable
fun TaskAddSubtaskBar(onAdd: (String) -> Unit) {
    // The text is local to the bar and is cleared only after a successful add.
    var title by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = title, onValueChange = { title = it }, modifier = Modifier.weight(1f),
            placeholder = { Text("Add a subtask") }, singleLine = true
        )
        // The title is passed untrimmed, so "  Buy milk " keeps its spaces; whitespace-only input
        // does nothing.
        IconButton(onClick = { if (title.isNotBlank()) { onAdd(title); title = "" } }) {
            Icon(Icons.Filled.Add, contentDescription = "Add subtask")
        }
    }
}
