/*
 * Shows the details of the event currently selected in EventViewModel and pins a comment bar under
 * them. Content reads the selected event from the view model's state and renders nothing until one
 * is present. It then fills one scrolling list with the header, an info card, the description,
 * RSVP buttons and activity rows. The RSVP buttons call back into the same view model with the
 * event id and a status value. ActivityFeedItem and CommentInputBar are private building blocks
 * that this screen alone uses, and the comment bar keeps its own text state.
 */
package com.seldaro.communication.event.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.communication.event.ui.component.RsvpButtons
import com.seldaro.communication.event.viewModel.EventViewModel
import com.seldaro.core.feature.event.model.RsvpStatus
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Holds no fields; every value the screen shows is read again from the view model on each
 * composition of Content.
 */
class EventDetailScreen {
    /**
     * Draws the whole screen inside a Column: top bar first, then the weighted event list, then
     * the comment bar.
     */
    @Composable
    fun Content() {
        // rememberViewModel is called before the early return, so each composition makes the same
        // remembered call whether or not an event is selected.
        val viewModel = rememberViewModel { EventViewModel() }
        // While no event is selected, the function returns at once and draws nothing. When the
        // state later holds an event, collectAsState triggers a recomposition and the screen
        // appears.
        val selectedEvent = viewModel.selectedEvent.collectAsState().value ?: return

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The back action goes through the shared AppNavigator rather than through a callback
            // passed in, so the screen needs no parameters.
            SeldaroTopBar(
                title = "Events",
                onBack = { AppNavigator.shared().navigateBackSafe() },
            )

            // weight(1f) gives the list only the height left over in the Column. Without it the
            // list would claim the full height and the comment bar laid out after it would have no
            // room.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .padding(
                        horizontal = SeldaroDesignSystem.spacing.md
                    ),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            ) {
                // Each item block below is a separate lazy entry, so spacedBy puts the md gap
                // between the sections but not between the Texts inside one block.
                item {
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))
                    Text(
                        text = selectedEvent.title,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
                    Text(
                        text = "Organized by ${selectedEvent.organizerName}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // Info card: a rounded, tinted block with date, guest count and, when present,
                // location rows, each led by a primary-tinted icon.
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(SeldaroDesignSystem.shapes.medium)
                            .background(MaterialTheme.colorScheme.surfaceContainerLow)
                            .padding(SeldaroDesignSystem.spacing.lg),
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.CalendarMonth,
                                contentDescription = "Date",
                                modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.sm))
                            Text(
                                text = selectedEvent.dateTime,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.Group,
                                contentDescription = "Guests",
                                modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.sm))
                            // Counts guests by splitting the comma-separated string and dropping
                            // blank pieces. For example, "x, y,,  " splits into four pieces, two
                            // remain, and the row reads "+2 Guests". An empty string splits into
                            // one blank piece and gives 0.
                            val guestCount = selectedEvent.guests.split(",").filter { it.trim().isNotEmpty() }.size
                            Text(
                                text = "+${guestCount} Guests",
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                                color = MaterialTheme.colorScheme.primary
                            )
                        }

                        // The location row is left out entirely when the location string is empty.
                        // A string of spaces still counts as non-empty and gets the row.
                        if (selectedEvent.location.isNotEmpty()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Default.LocationOn,
                                    contentDescription = "Location",
                                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.sm))
                                Column {
                                    Text(
                                        text = selectedEvent.location,
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurface
                                    )
                                    Text(
                                        text = "Get Direction",
                                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                                        color = MaterialTheme.colorScheme.primary
                                    )
                                }
                            }
                        }
                    }
                }

                item {
                    Text(
                        text = "About Event",
                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))
                    Text(
                        text = selectedEvent.description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // RSVP Section
                item {
                    // Each button sends the selected event's id and the raw value of one
                    // RsvpStatus to viewModel.rsvp. The lambdas capture the event from this
                    // composition.
                    RsvpButtons(
                        onYes = { viewModel.rsvp(selectedEvent.id, RsvpStatus.YES.value) },
                        onMaybe = { viewModel.rsvp(selectedEvent.id, RsvpStatus.MAYBE.value) },
                        onNo = { viewModel.rsvp(selectedEvent.id, RsvpStatus.NO.value) },
                    )
                }

                item {
                    ActivityFeedItem(
                        name = "Someone",
                        action = "",
                        time = ""
                    )
                }

                // Falls back to "Someone" when the organizer name is empty, so the row never
                // starts with a bare space.
                item {
                    ActivityFeedItem(
                        name = selectedEvent.organizerName.ifEmpty { "Someone" },
                        action = "created this event",
                        time = "Today"
                    )
                }

                item {
                    ActivityFeedItem(
                        name = "Someone",
                        action = "",
                        time = ""
                    )
                }
            }

            // Sits outside the LazyColumn, so it stays at the bottom while the list scrolls.
            CommentInputBar(onSend = { })
        }
    }
}

/**
 * Draws one activity row: a circular avatar with a person icon, then the name and action on one
 * line and the time below it.
 */
@Composable
private fun ActivityFeedItem(name: String, action: String, time: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = SeldaroDesignSystem.spacing.xs),
        verticalAlignment = Alignment.Top
    ) {
        // The avatar circle's size comes from spacing.xxxl and the icon inside it from spacing.xl,
        // so the icon is centred with a margin of background around it.
        Box(
            modifier = Modifier.size(SeldaroDesignSystem.spacing.xxxl).clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Default.Person, "Activity author", Modifier.size(SeldaroDesignSystem.spacing.xl), tint = MaterialTheme.colorScheme.onSurfaceVariant) }
        Spacer(Modifier.width(SeldaroDesignSystem.spacing.sm))
        Column {
            // Name and action are joined with one space. With an empty action the line is the name
            // followed by a trailing space.
            Text(text = "$name $action", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
            Text(text = time, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A single-line comment field between attach/share buttons and a send button. The typed text lives
 * in this composable's remembered state, not in the view model.
 */
@Composable
private fun CommentInputBar(onSend: (String) -> Unit) {
    // The state is held with remember, not rememberSaveable, so unsent text is lost when the
    // composable leaves the composition or the activity is recreated.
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
        // weight(1f) lets the field take all the width the fixed-size buttons leave. The border
        // colours are transparent, so only the low-surface container colour outlines it.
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
        // Sends only when the text has a non-blank character. The untrimmed text goes to onSend
        // and the field is then cleared. Whitespace-only input is neither sent nor cleared.
        IconButton(
            onClick = { if (comment.value.isNotBlank()) { onSend(comment.value); comment.value = "" } },
            modifier = Modifier.size(SeldaroDesignSystem.spacing.huge).background(MaterialTheme.colorScheme.primary, CircleShape)
        ) { Icon(Icons.AutoMirrored.Filled.Send, "Send comment to be determined", tint = Color.White, modifier = Modifier.size(SeldaroDesignSystem.spacing.iconSmall)) }
    }
}
