/*
 * Shows the loaded tasks from TaskViewModel, narrowed on screen by a search text and grouped into
 * status sections, with a filter menu that asks the view model to retrieve again. Content collects
 * allTasks and hasMore from the view model and keeps the search text, the current TaskFilter and
 * the menu's open flag as local state. On entry it calls retrieve with the default filter, then
 * listens to uiEffect for back navigation. A trailing list item calls loadMore while hasMore is
 * true. Tapping a row selects the task in the view model before navigating to the detail route.
 */
package com.seldaro.communication.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.communication.task.ui.component.TaskCard
import com.seldaro.communication.task.viewModel.TaskFilter
import com.seldaro.communication.task.viewModel.TaskViewModel
import com.seldaro.core.navigation.NavArgs
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class TaskListScreen {

    @Composable
    fun Content() {
        val viewModel = rememberViewModel { TaskViewModel() }
        // allTasks holds every loaded task; the search text filters it here in the composable,
        // never in the view model.
        val allTasks by viewModel.allTasks.collectAsState()
        // Typing only recomputes the grouping below; it never calls retrieve.
        val searchQuery = remember { mutableStateOf("") }
        // Starts as the default TaskFilter(); after that only a menu choice replaces it, and that
        // choice also calls retrieve.
        val filter = remember { mutableStateOf(TaskFilter()) }
        // True while the dropdown is open: the filter button sets it and the menu's onDismiss
        // clears it.
        val filterMenu = remember { mutableStateOf(false) }
        val hasMore by viewModel.hasMore.collectAsState()

        // The constant key loads the list and starts the collector once, when Content enters
        // composition. It is not restarted on recomposition and is cancelled when Content leaves.
        LaunchedEffect(true) {
            // retrieve must come before collect, because collect suspends while the flow keeps
            // emitting, so any call placed after it would wait.
            viewModel.retrieve(filter.value)
            // Only NavigateBack acts here; every other effect is ignored.
            viewModel.uiEffect.collect { effect ->
                when (effect) {
                    is TaskUiEffect.NavigateBack -> AppNavigator.shared().navigateBackSafe()
                    else -> Unit
                }
            }
        }

        Scaffold(
            floatingActionButton = {
                FloatingActionButton(onClick = { AppNavigator.shared().navigate("friendly/tasks/create", NavArgs()) }) {
                    Icon(Icons.Default.Add, contentDescription = "Create Task")
                }
            },
            content = { innerPadding ->
                Column(
                    modifier = Modifier.fillMaxSize().padding(innerPadding)
                ) {
                    // Top bar
                    SeldaroTopBar(
                        title = "All Tasks",
                        onBack = { AppNavigator.shared().navigateBackSafe() }
                    )

                    // Search row
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(
                                horizontal = SeldaroDesignSystem.spacing.md,
                                vertical = SeldaroDesignSystem.spacing.xs
                            ),
                        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        OutlinedTextField(
                            value = searchQuery.value,
                            onValueChange = { searchQuery.value = it },
                            modifier = Modifier.weight(1f).height(SeldaroDesignSystem.spacing.touchCompact),
                            placeholder = { Text("Search tasks") },
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                            singleLine = true,
                            shape = SeldaroDesignSystem.shapes.medium,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                                focusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unfocusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                                    alpha = 0.5f
                                )
                            )
                        )
                        // The menu is declared inside this button so the DropdownMenu is
                        // positioned against it.
                        IconButton(
                            onClick = { filterMenu.value = true },
                            modifier = Modifier
                                .size(SeldaroDesignSystem.spacing.minTouch)
                                .background(
                                    MaterialTheme.colorScheme.primary,
                                    SeldaroDesignSystem.shapes.medium
                                )
                        ) {
                            Icon(Icons.Filled.Tune, contentDescription = "Filter", tint = MaterialTheme.colorScheme.onPrimary)
                            TaskFilterMenu(filterMenu.value, filter.value, onDismiss = { filterMenu.value = false }) {
                                // The new filter is stored and passed straight to retrieve; the
                                // old filter.value is not used.
                                filter.value = it
                                viewModel.retrieve(it)
                            }
                        }
                    }

                    // Tasks matching the search text, grouped by status
                    val grouped = remember(allTasks, searchQuery.value) {
                        // Trimming ignores outer spaces, and an empty query matches every title
                        // because contains("") is true. For example, " rep " matches "Weekly
                        // Report". groupBy keeps the loaded order within each status.
                        allTasks.filter { it.title.contains(searchQuery.value.trim(), ignoreCase = true) }.groupBy { it.status }
                    }
                    // This list sets the section order: open work first, then finished work.
                    val statusOrder = listOf(
                        TaskStatus.TODO,
                        TaskStatus.IN_PROGRESS,
                        TaskStatus.BLOCKED,
                        TaskStatus.ON_HOLD,
                        TaskStatus.COMPLETED,
                        TaskStatus.CANCELLED
                    )

                    // weight(1f) gives the list whatever height remains below the top bar and
                    // search row.
                    LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        statusOrder.forEach { status ->
                            val tasksForStatus = grouped[status] ?: emptyList()
                            // A status with no matching tasks adds no rows, and tasks whose status
                            // is not in statusOrder are never shown.
                            if (tasksForStatus.isNotEmpty()) {
                                // Keys must be unique across the whole LazyColumn, not just within
                                // one status group, since all groups share one list.
                                items(tasksForStatus, key = { it.id }) { task ->
                                    taskRow(task, viewModel)
                                }
                            }
                        }
                        // Reaching the end of the loaded rows asks for the next page.
                        if (hasMore) {
                            // The item starts its effect when it is composed, meaning scrolled
                            // into view, and again whenever allTasks.size changes while it stays
                            // composed. For example, with 20 rows visible it calls loadMore; if
                            // the page brings the count to 40 and the item is still on screen, it
                            // calls loadMore again.
                            item { LaunchedEffect(allTasks.size) { viewModel.loadMore() } }
                        }
                    }
                }
            }
        )
    }
}

/** One row of the list: a tap selects the task, which the detail screen shows. */
@Composable
internal fun taskRow(task: SeldaroTask, viewModel: TaskViewModel) {
    // The task travels to the detail screen only through selectTask, because the NavArgs passed on
    // navigation are empty.
    TaskCard(task) {
        viewModel.selectTask(it)
        AppNavigator.shared().navigate("friendly/tasks/detail", NavArgs())
    }
}

/** The filter button's menu: all tasks, by scope, or by status (a status toggles in and out of the filter). */
@Composable
private fun TaskFilterMenu(expanded: Boolean, filter: TaskFilter, onDismiss: () -> Unit, onChange: (TaskFilter) -> Unit) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        val choices = listOf("All tasks" to TaskFilter(), "Owned by me" to filter.copy(scope = "OWNED"),
            "Assigned to me" to filter.copy(scope = "ASSIGNED")) +
            TaskStatus.entries.map { status ->
                status.value.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() } to
                    filter.copy(statuses = if (status in filter.statuses) filter.statuses - status else filter.statuses + status)
            }
        choices.forEachIndexed { index, (label, next) ->
            val chosen = if (index == 0) filter.isDefault else if (index < 3) filter.scope == next.scope else filter.statuses.size > next.statuses.size
            DropdownMenuItem(
                text = { Text(label) },
                leadingIcon = { if (chosen) Icon(Icons.Filled.Check, contentDescription = null) },
                onClick = { onDismiss(); onChange(next) },
            )
        }
    }
}
