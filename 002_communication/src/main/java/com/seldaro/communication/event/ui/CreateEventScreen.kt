/*
 * Renders a scrollable form for creating an event and passes the trimmed field values to
 * EventViewModel.createEvent when the button is pressed. Each text field reads and writes its own
 * remembered string state, so the typed text survives recomposition and is read only at submit
 * time. The screen leaves in one of two ways: back from the top bar, or after createEvent reports
 * a non-null result through its callback.
 */
package com.seldaro.communication.event.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.seldaro.communication.event.viewModel.EventViewModel
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class CreateEventScreen {

    @Suppress("VariableNeverRead")
    @Composable
    fun Content() {
        // The view model comes from rememberViewModel with a factory lambda, and the submit button
        // is its only user on this screen.
        val viewModel = rememberViewModel { EventViewModel() }
        // Every field starts as an empty string, and assigning it in onValueChange recomposes the
        // screen so the field shows the new text.
        var title by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        var dateTime by remember { mutableStateOf("") }
        var endDateTime by remember { mutableStateOf("") }
        var location by remember { mutableStateOf("") }
        // This is kept as a plain MutableState read through .value rather than a delegated var.
        // Nothing on this screen writes it, so every submission sends "IN_PERSON".
        val meetingTypeValue = remember { mutableStateOf("IN_PERSON") }
        var meetingLink by remember { mutableStateOf("") }

        Column(modifier = Modifier.fillMaxSize()) {
            // Going back here submits nothing, and the entered text is dropped with the screen.
            SeldaroTopBar(
                title = "Create Event",
                onBack = { AppNavigator.shared().navigateBackSafe() }
            )

            // The padding comes before verticalScroll, so the scrolling content stays inside the
            // fixed padded bounds.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.lg)
                    .verticalScroll(rememberScrollState())
            ) {
                SeldaroTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = "Event Title"
                )

                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))

                SeldaroTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = "Description"
                )

                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))

                // The example in the label is only a hint. The text is passed on as typed,
                // trimmed, and is not parsed here.
                SeldaroTextField(
                    value = dateTime,
                    onValueChange = { dateTime = it },
                    label = "Date & Time (e.g. Monday, June 25 · 3:30 – 4:00pm)"
                )

                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))

                SeldaroTextField(
                    value = endDateTime,
                    onValueChange = { endDateTime = it },
                    label = "End Date & Time"
                )

                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))

                SeldaroTextField(
                    value = location,
                    onValueChange = { location = it },
                    label = "Location"
                )

                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))

                SeldaroTextField(
                    value = meetingLink,
                    onValueChange = { meetingLink = it },
                    label = "Meeting Link (optional)"
                )

                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxl))

                // Each free-text value is trimmed before it is sent, so "  Standup " goes out as
                // "Standup". No field is checked for emptiness here. Only a non-null result
                // navigates back, so a null result keeps the form and its text on screen.
                SeldaroButton(
                    text = "Create Event",
                    onClick = {
                        viewModel.createEvent(
                            title = title.trim(),
                            description = description.trim(),
                            dateTime = dateTime.trim(),
                            endDateTime = endDateTime.trim(),
                            location = location.trim(),
                            meetingType = meetingTypeValue.value,
                            meetingLink = meetingLink.trim(),
                            onResult = { if (it != null) AppNavigator.shared().navigateBackSafe() }
                        )
                    }
                )

                // This adds extra space below the button within the scrolled content.
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxxl))
            }
        }
    }
}
