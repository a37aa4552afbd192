/*
 * Shows every event in a scrollable list, with a search field, a bottom-sheet calendar, and a
 * floating button that opens event creation. Content builds an EventViewModel, asks it to load
 * data once, and redraws the list whenever its allEvents flow emits. Tapping a card records that
 * event in the view model and only then navigates to the detail route. Search text and calendar
 * choices live in local Compose state owned by Content and are not sent to the view model.
 */
package com.seldaro.communication.event.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.seldaro.communication.event.ui.component.EventCard
import com.seldaro.communication.event.viewModel.EventViewModel
import com.seldaro.communication.seldaro.navigation.route.SeldaroAppNavRoute
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.calendar.CalendarPicker
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Event List Screen - All Events
 * Search + Calendar drawer + List of all events
 */
class EventListScreen {

    /**
     * Opted in to the experimental Material 3 API because ModalBottomSheet and
     * rememberModalBottomSheetState need it; all screen state is created and held inside this
     * single composable.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {

        // The factory lambda supplies the view model that the rest of Content shares: allEvents
        // feeds the list, retrieve loads data, and selectEvent is called from card clicks.
        val viewModel = rememberViewModel { EventViewModel() }
        // The by delegate reads the collected State, so every emission of allEvents recomposes the
        // parts of Content that read eventaDataList, mainly the LazyColumn items.
        val eventaDataList by viewModel.allEvents.collectAsState()

        // A constant key means the effect starts once when Content enters composition and does not
        // restart on recomposition; it runs again only if Content leaves and later re-enters
        // composition.
        LaunchedEffect(true) {
            viewModel.retrieve()
        }

        // Plain remember keeps the text across recompositions, but not across a configuration
        // change, because it is not rememberSaveable.
        var searchQuery by remember { mutableStateOf("") }

        // Calendar picker state
        var showCalendar by remember { mutableStateOf(false) }
        // Selected day, shown month and shown year are three separate states seeded with fixed
        // starting values and passed straight into CalendarPicker, which reads them rather than
        // holding its own copy.
        var selectedDay by remember { mutableStateOf(9) }
        var calendarMonth by remember { mutableStateOf(2) }
        var calendarYear by remember { mutableStateOf(2026) }

        // The sheet exists in composition only while showCalendar is true; the drag handle at the
        // bottom sets it, and both dismissing and picking a day clear it.
        if (showCalendar) {
            // With skipPartiallyExpanded = false the sheet may rest half open before full
            // expansion; onDismissRequest covers swipe-down and outside taps, and resetting the
            // flag removes the sheet.
            ModalBottomSheet(
                onDismissRequest = { showCalendar = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
            ) {
                // Picking a day stores it and closes the sheet in one step, while paging months
                // only updates calendarMonth and calendarYear, so the sheet stays open while the
                // user browses.
                CalendarPicker(
                    selectedDay = selectedDay,
                    selectedMonth = calendarMonth,
                    selectedYear = calendarYear,
                    onDaySelected = { day ->
                        selectedDay = day
                        showCalendar = false
                    },
                    onMonthChanged = { month, year ->
                        calendarMonth = month
                        calendarYear = year
                    }
                )

                // Adds empty space under the picker inside the sheet so the last calendar row is
                // not flush with the sheet's bottom edge.
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxl))
            }
        }

        // The floating button's click lambda is wrapped in remember, so the same lambda instance
        // is reused on every recomposition; AppNavigator.shared() is still looked up each time it
        // is clicked.
        Scaffold(
            floatingActionButton = {
                FloatingActionButton(
                    onClick = remember { { AppNavigator.shared().navigate(SeldaroAppNavRoute.createEvent, NavArgs()) } },
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus),
                    shape = CircleShape,
                    containerColor = MaterialTheme.colorScheme.primary,
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "Create Event",
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // Back goes through navigateBackSafe on the shared navigator rather than through a
                // callback passed in from outside.
                SeldaroTopBar(
                    title = "All Events",
                    onBack = { AppNavigator.shared().navigateBackSafe() }
                )

                // Search bar + filter icon
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.xs),
                    horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The field is fully controlled: each keystroke writes searchQuery, which then
                    // flows back in as value. weight(1f) gives it whatever Row width remains after
                    // the fixed-size filter button and the sm spacing.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier
                            .weight(1f)
                            .height(SeldaroDesignSystem.spacing.touchCompact),
                        placeholder = {
                            Text(
                                text = "Search here...",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = "Search",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        singleLine = true,
                        shape = SeldaroDesignSystem.shapes.medium,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unfocusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow
                        )
                    )

                    // The button has a fixed minTouch size and a primary background clipped to the
                    // same medium shape as the search field, so the two controls match side by
                    // side.
                    IconButton(
                        onClick = { },
                        modifier = Modifier
                            .size(SeldaroDesignSystem.spacing.minTouch)
                            .background(
                                MaterialTheme.colorScheme.primary,
                                SeldaroDesignSystem.shapes.medium
                            )
                    ) {
                        Icon(
                            imageVector = Icons.Default.FilterList,
                            contentDescription = "Filter",
                            tint = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                }

                // Event list
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Keys come from event.id, so each item's composition state follows its event
                    // when the list reorders; ids must be unique within the list, since LazyColumn
                    // rejects duplicate keys. The click stores the event in the view model before
                    // navigating because the route is given an empty NavArgs and carries no event
                    // data itself.
                    items(eventaDataList, key = { it.id }) { event ->
                        EventCard(
                            event = event,
                            onClick = {
                                viewModel.selectEvent(event)
                                AppNavigator.shared().navigate(SeldaroAppNavRoute.eventDetail, NavArgs())
                            }
                        )
                    }
                }

                // Drag handle
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showCalendar = true }
                        .padding(vertical = SeldaroDesignSystem.spacing.sm),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Any tap on the full-width handle Column sets showCalendar, which brings up
                    // the sheet defined near the top of Content on the next recomposition.
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowUp,
                        contentDescription = "Show calendar",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Because the LazyColumn above takes weight(1f), this handle stays pinned to
                    // the bottom of the screen below the list, however many events there are.
                    Text(
                        "Drag to see upcoming events",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
