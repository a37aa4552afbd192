package com.seldaro.communication.event.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.communication.event.ui.component.RsvpButtons
import com.seldaro.communication.event.viewModel.EventViewModel
import com.seldaro.core.feature.event.model.RsvpStatus
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class EventDetailScreen {
    @Composable
    fun Content() {
        val viewModel = rememberViewModel { EventViewModel() }
        // When no event is selected, the screen returns before drawing anything, top bar included.
        // Collecting the flow recomposes this function whenever the selection changes, so the
        // content appears once an event is set.
        val selectedEvent = viewModel.selectedEvent.collectAsState().value ?: return

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SeldaroTopBar(
                title = "Events",
                onBack = { AppNavigator.shared().navigateBackSafe() },
            )

            // The horizontal padding is applied to the list itself, so every item shares the same
            // side inset while the top bar stays full width.
            LazyColumn(
                modifier = Modifier.fillMaxSize()
                    .padding(
                        horizontal = SeldaroDesignSystem.spacing.md
                    ),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            ) {
                // This spacer adds a small gap above the title on top of the medium spacing that
                // the list puts between items.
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

                item {
                    // Modifier order matters here. The clip comes before the background so the
                    // fill takes the rounded shape, and the padding comes after it so the inset
                    // sits inside the coloured area.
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
                            // The same small spacer width separates each icon from its text,
                            // keeping the date, guest and location rows aligned.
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
                            // Counts comma-separated entries and ignores blank ones. For example,
                            // "a, b,,c " splits into four pieces; the empty piece is dropped,
                            // leaving 3. An empty string splits into one empty piece, so the count
                            // is 0 and the label reads "+0 Guests".
                            val guestCount = selectedEvent.guests.split(",").filter { it.trim().isNotEmpty() }.size
                            Text(
                                text = "+${guestCount} Guests",
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                                color = MaterialTheme.colorScheme.primary
                            )
                        }

                        // The location row, including its "Get Direction" label, appears only when
                        // the location is non-empty. A string of spaces still counts as non-empty
                        // and shows the row.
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
                    // Each handler sends the selected event's id with the raw value of the chosen
                    // status. The lambdas capture the event from the current composition, so they
                    // follow the selection after it changes.
                    RsvpButtons(
                        onYes = { viewModel.rsvp(selectedEvent.id, RsvpStatus.YES.value) },
                        onMaybe = { viewModel.rsvp(selectedEvent.id, RsvpStatus.MAYBE.value) },
                        onNo = { viewModel.rsvp(selectedEvent.id, RsvpStatus.NO.value) },
                    )
                }

                item {
                    ActivityFeedItem(
                        userName = "Someone",
                        actionDescription = "",
                        timeAgo = ""
                    )
                }

                // An empty organizer name falls back to "Someone" here. The "Organized by" header
                // above uses the name as it is.
                item {
                    ActivityFeedItem(
                        userName = selectedEvent.organizerName.ifEmpty { "Someone" },
                        actionDescription = "created this event",
                        timeAgo = "Today"
                    )
                }

                item {
                    ActivityFeedItem(
                        userName = "Someone",
                        actionDescription = "",
                        timeAgo = ""
                    )
                }
            }

            CommentInputBar(onSend = { })
        }
    }
}
