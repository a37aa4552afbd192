/*
 * Shows a form for creating a new task and sends what was typed to TaskViewModel.createTask. The
 * composable keeps title, description, due date and priority as remembered state that the text
 * fields update on each keystroke. A fixed top bar sits above a scrolling column of fields. The
 * view model is asked to create the task only when the button is pressed.
 */
package com.seldaro.communication.task.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.seldaro.communication.task.viewModel.TaskViewModel
import com.seldaro.core.feature.task.model.TaskPriority
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The class holds no state itself; all form state lives inside Content, so it is kept only while
 * Content stays in composition.
 */
class CreateTaskScreen() {
    @Composable
    fun Content() {
        // The factory lambda is handed to rememberViewModel, and createTask is the only view model
        // call this screen makes.
        val viewModel: TaskViewModel = rememberViewModel { TaskViewModel() }
        val title = remember { mutableStateOf("") }
        val description = remember { mutableStateOf("") }
        // The due date is free text: the label suggests a format, but nothing parses or checks it
        // before it is passed on.
        val dueDate = remember { mutableStateOf("") }
        // No control on this screen changes priority, so every task is submitted with
        // TaskPriority.MEDIUM.value.
        val priority = remember { mutableStateOf(TaskPriority.MEDIUM.value) }

        Column(modifier = Modifier.fillMaxSize()) {
            // Going back leaves without submitting, so whatever was typed is dropped.
            SeldaroTopBar(
                title = "Create Task",
                onBack = { AppNavigator.shared().navigateBackSafe() }
            )

            // Only this inner column scrolls, which keeps the top bar in place while the fields
            // and button move.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.lg)
                    .verticalScroll(rememberScrollState())
            ) {
                SeldaroTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    label = "Task Title"
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
                SeldaroTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    label = "Description"
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
                SeldaroTextField(
                    value = dueDate.value,
                    onValueChange = { dueDate.value = it },
                    label = "Due Date (e.g. 22 May, 2025)"
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxl))
                // Fields are trimmed only on submit, so edits show what was typed, and a title of
                // only spaces reaches createTask as an empty string. Leaving the screen happens
                // only once the task is created.
                SeldaroButton(
                    text = "Create Task",
                    onClick = {
                        viewModel.createTask(
                            title = title.value.trim(),
                            description = description.value.trim(),
                            dueDate = dueDate.value.trim(),
                            priority = priority.value,
                            subtasks = emptyList(),
                            onResult = { task -> if (task != null) AppNavigator.shared().navigateBackSafe() }
                        )
                    }
                )
                // The trailing space stops the button from sitting flush against the bottom edge
                // when the form is scrolled to its end.
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxxl))
            }
        }
    }
}
