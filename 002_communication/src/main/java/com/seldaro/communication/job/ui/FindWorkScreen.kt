/*
 * Renders a job board. It loads jobs through JobViewModel, keeps a local search text, and splits
 * the collected job list into part-time, one-time and remaining groups, each filtered by that
 * text. The groups feed one LazyColumn below a top bar and a search row, and a floating button
 * opens the job post route. Each card goes through FindWorkJobItem, which either selects the job
 * on the view model before navigating to job detail, or starts a chat and navigates once the chat
 * id comes back. Section headers take their accent colour from categoryColors.
 */
package com.seldaro.communication.job.ui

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldaro.communication.job.ui.component.JobCard
import com.seldaro.communication.job.viewModel.JobViewModel
import com.seldaro.communication.navigation.route.CommunicationNavRoute
import com.seldaro.communication.seldaro.navigation.route.SeldaroAppNavRoute
import com.seldaro.core.feature.job.model.Job
import com.seldaro.core.feature.job.model.JobCategory
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Has no fields of its own; all screen state lives in Content's composition and in the view model.
 */
class FindWorkScreen {


    /**
     * Recomposes when allJobs emits or the search text changes. The three filtered lists are
     * recomputed only when one of those two changes, not on every recomposition.
     */
    @Composable
    fun Content() {
        // The view model is the only source of jobs here, and it receives the selection and chat
        // calls from each card.
        val viewModel = rememberViewModel { JobViewModel() }

        // Collect ViewModel states
        val allJobs by viewModel.allJobs.collectAsState()

        // The search text lives only in this composition and is not linked to the repository's
        // searchQuery flow. It starts empty and is lost when Content leaves composition.
        var searchQuery by remember { mutableStateOf("") }

        // Split all jobs into sections by category and filter by search query
        val partTimeJobs = remember(allJobs, searchQuery) {
            allJobs
                .filter {
                    // A job passes when its category matches and the query is blank or is found,
                    // ignoring case, in its headline or designation. For example, the query "dev"
                    // keeps a part-time job headlined "Android Developer", while a query of only
                    // spaces counts as blank and keeps every part-time job.
                    it.category == JobCategory.PART_TIME &&
                        (searchQuery.isBlank() ||
                            it.headline.contains(searchQuery, ignoreCase = true) ||
                            it.designation.contains(searchQuery, ignoreCase = true))
                }
        }

        val oneTimeJobs = remember(allJobs, searchQuery) {
            allJobs
                .filter {
                    it.category == JobCategory.ONE_TIME &&
                        (searchQuery.isBlank() ||
                            it.headline.contains(searchQuery, ignoreCase = true) ||
                            it.designation.contains(searchQuery, ignoreCase = true))
                }
        }

        val otherJobs = remember(allJobs, searchQuery) {
            allJobs
                .filter {
                    // Takes every category other than PART_TIME and ONE_TIME, so each job falls in
                    // at most one of the three lists, and in exactly one when the query keeps it.
                    it.category != JobCategory.PART_TIME && it.category != JobCategory.ONE_TIME &&
                        (searchQuery.isBlank() ||
                            it.headline.contains(searchQuery, ignoreCase = true) ||
                            it.designation.contains(searchQuery, ignoreCase = true))
                }
        }

        // Load jobs on composition
        LaunchedEffect(true) {
            // The effect is keyed on a constant, so retrieve runs once when Content enters
            // composition and again only if Content leaves and re-enters. It does not run again on
            // recomposition or on a search change.
            viewModel.retrieve()
        }

        // The Scaffold's innerPadding is applied to the whole column, so the top bar, search row
        // and list sit inside the area the Scaffold leaves free.
        Scaffold(
            floatingActionButton = {
                PostFAB()
            }
        ) { innerPadding ->
            Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                // 1. Common Header
                SeldaroTopBar(
                    title = "Find Work",
                    onBack = { AppNavigator.shared().navigateBackSafe() }
                )

                // 2. Search UI
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = SeldaroDesignSystem.spacing.md,
                            vertical = SeldaroDesignSystem.spacing.xs
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm)
                ) {
                    // Each keystroke writes searchQuery, which changes the remember keys above and
                    // refilters all three lists. The weight gives the field whatever row width is
                    // left after the square button.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier
                            .weight(1f)
                            .height(SeldaroDesignSystem.spacing.touchCompact),
                        placeholder = { Text("Search") },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Search, null,
                                modifier = Modifier.size(SeldaroDesignSystem.spacing.md)
                            )
                        },
                        singleLine = true,
                        shape = SeldaroDesignSystem.shapes.medium,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                            focusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unfocusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        )
                    )

                    // Styled Action Button
                    IconButton(
                        onClick = { },
                        modifier = Modifier
                            .size(SeldaroDesignSystem.spacing.minTouch)
                            .background(
                                MaterialTheme.colorScheme.primary,
                                SeldaroDesignSystem.shapes.medium
                            ),
                        content = {
                            Icon(
                                Icons.AutoMirrored.Filled.Send, null,
                                tint = MaterialTheme.colorScheme.onPrimary,
                                modifier = Modifier.size(SeldaroDesignSystem.spacing.md)
                            )
                        }
                    )
                }

                // 3. Grouped Jobs List
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(top = SeldaroDesignSystem.spacing.sm)
                ) {
                    item {
                        SeldaroSectionHeader("Part-time", categoryColors[JobCategory.PART_TIME.name])
                    }
                    item {
                        SeldaroSectionHeader("One time", categoryColors[JobCategory.ONE_TIME.name])
                    }

                    // Category 1: Part-time
                    if (partTimeJobs.isNotEmpty()) {
                        item {
                            SeldaroSectionHeader("Part-time", categoryColors[JobCategory.PART_TIME.name])
                        }
                        // Keys are job ids and must be unique across all three lists, because the
                        // lists share one LazyColumn. A repeated id in allJobs would give two
                        // items the same key.
                        items(partTimeJobs, key = { it.id }) { job ->
                            FindWorkJobItem(job, viewModel)
                        }
                    }

                    // Category 2: One-time
                    if (oneTimeJobs.isNotEmpty()) {
                        item {
                            SeldaroSectionHeader("One time", categoryColors[JobCategory.ONE_TIME.name])
                        }
                        items(oneTimeJobs, key = { it.id }) { job ->
                            FindWorkJobItem(job, viewModel)
                        }
                    }

                    // Category 3: Other
                    if (otherJobs.isNotEmpty()) {
                        // Remaining categories are listed directly, with no header of their own.
                        items(otherJobs, key = { it.id }) { job ->
                            FindWorkJobItem(job, viewModel)
                        }
                    }

                    // Bottom spacer
                    item {
                        // Adds 80 dp of scrollable space after the last card, so it can be
                        // scrolled clear of the floating button that overlays the bottom of the
                        // screen.
                        Spacer(modifier = Modifier.height(80.dp))
                    }
                }
            }
        }
    }


}

/**
 * A card tap selects the job on the view model first and then navigates with empty NavArgs, so the
 * selection is the only thing tying the job to the detail route. The action button starts a direct
 * chat (isIndirect is false) and navigates to the conversation only when initiateChat hands back a
 * chat id.
 */
@Composable
fun FindWorkJobItem(job: Job, viewModel: JobViewModel) {
    JobCard(
        job = job,
        onClick = {
            viewModel.selectJob(job)
            AppNavigator.shared().navigate(SeldaroAppNavRoute.jobDetail, NavArgs())
        },
        containerColor = MaterialTheme.colorScheme.surface,
        onActionClick = {
            val isIndirect = false
            viewModel.initiateChat(job, isIndirect) { chatId ->
                AppNavigator.shared().navigate(CommunicationNavRoute.conversationDetails, NavArgs(conversationId = chatId))
            }
        }
    )
}

/** Opens the job form. */
@Composable
private fun PostFAB() {
    FloatingActionButton(
        onClick = { AppNavigator.shared().navigate(SeldaroAppNavRoute.jobPost, NavArgs()) },
        modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus),
        shape = CircleShape,
        containerColor = MaterialTheme.colorScheme.primary,
    ) {
        // The content description is the only label screen readers get, since the button shows
        // just an icon.
        Icon(Icons.Default.Add, contentDescription = "Post a job", tint = MaterialTheme.colorScheme.onPrimary)
    }
}

/** Accent colour of each job section, by [JobCategory] name. */
private val categoryColors = mapOf(
    JobCategory.PART_TIME.name to Color(0xFF1E88E5),
    JobCategory.ONE_TIME.name to Color(0xFFF9A825),
)

/** A section title behind a short bar in the section's [color] (primary when none). */
@Composable
private fun SeldaroSectionHeader(title: String, color: Color?) {
    Row(
        modifier = Modifier.padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Draws the accent bar xs wide and lg tall with small rounded corners, coloured by the
        // caller's categoryColors lookup.
        Box(
            Modifier.size(SeldaroDesignSystem.spacing.xs, SeldaroDesignSystem.spacing.lg)
                .background(color ?: MaterialTheme.colorScheme.primary, SeldaroDesignSystem.shapes.small)
        )
        Spacer(Modifier.width(SeldaroDesignSystem.spacing.sm))
        Text(title, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * Stacks a circular icon badge on a faint primary tint above a centred label. The name serves as
 * both the label and the icon's content description, and long names are cut to one line.
 */
@Composable
private fun ServiceItem(name: String, icon: ImageVector) {
    Column(
        modifier = Modifier.width(SeldaroDesignSystem.spacing.rowHeight),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.touchPlus)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = name,
                modifier = Modifier.size(SeldaroDesignSystem.spacing.sectionGap),
                tint = MaterialTheme.colorScheme.primary
            )
        }
        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
        Text(
            text = name,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}
