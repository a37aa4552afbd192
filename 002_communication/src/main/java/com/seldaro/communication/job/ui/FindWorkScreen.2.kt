package com.seldaro.communication.job.ui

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Search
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
import androidx.compose.ui.unit.dp

import com.seldaro.communication.job.viewModel.JobViewModel
import com.seldaro.core.feature.job.model.Job
import com.seldaro.core.feature.job.model.JobCategory
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class FindWorkScreen {


    @Composable
    fun Content() {
        val viewModel = rememberViewModel { JobViewModel() }

        // Collect ViewModel states
        val allJobs by viewModel.allJobs.collectAsState()

        // The query lives only in this composition and resets to empty when Content leaves and
        // re-enters composition.
        var searchQuery by remember { mutableStateOf("") }

        // Split all jobs into sections by category and filter by search query
        val partTimeJobs = remember(allJobs, searchQuery) {
            allJobs
                .filter {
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
                    // This takes every category except PART_TIME and ONE_TIME, so the three lists
                    // never overlap and each job lands in exactly one section.
                    it.category != JobCategory.PART_TIME && it.category != JobCategory.ONE_TIME &&
                        (searchQuery.isBlank() ||
                            it.headline.contains(searchQuery, ignoreCase = true) ||
                            it.designation.contains(searchQuery, ignoreCase = true))
                }
        }

        // Load jobs on composition
        LaunchedEffect(true) {
            viewModel.loadJobs()
        }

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
                    // The field takes all width left over after the square action button, which
                    // keeps the fixed minTouch size.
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
                        SeldaroSectionHeader("Part-time", categoryColors["PART_TIME"])
                    }
                    item {
                        SeldaroSectionHeader("One time", categoryColors["ONE_TIME"])
                    }

                    // Category 1: Part-time
                    if (partTimeJobs.isNotEmpty()) {
                        item {
                            SeldaroSectionHeader("Part-time", categoryColors["PART_TIME"])
                        }
                        // Lazy list keys must be unique across the whole LazyColumn. The sections
                        // are disjoint, so a key can only collide if allJobs holds two jobs with
                        // the same id, and that throws.
                        items(partTimeJobs, key = { it.id }) { job ->
                            FindWorkJobItem(job, viewModel)
                        }
                    }

                    // Category 2: One-time
                    if (oneTimeJobs.isNotEmpty()) {
                        item {
                            SeldaroSectionHeader("One time", categoryColors["ONE_TIME"])
                        }
                        items(oneTimeJobs, key = { it.id }) { job ->
                            FindWorkJobItem(job, viewModel)
                        }
                    }

                    // Category 3: Other
                    if (otherJobs.isNotEmpty()) {
                        // Unlike the two sections above, this one has no header, so these jobs
                        // follow straight after the one-time jobs.
                        items(otherJobs, key = { it.id }) { job ->
                            FindWorkJobItem(job, viewModel)
                        }
                    }

                    // Bottom spacer
                    item {
                        // The Scaffold draws the floating action button over the list, so this
                        // extra scroll space lets the last card move clear of it.
                        Spacer(modifier = Modifier.height(80.dp))
                    }
                }
            }
        }
    }


}

@Composable
fun FindWorkJobItem(job: Job, viewModel: JobViewModel) {
    JobCard(
        job = job,
        containerColor = MaterialTheme.colorScheme.surface,
        onActionClick = {
            val isIndirect = false
            viewModel.initiateChat(job, isIndirect) { chatId ->
                AppNavigator.shared().navigateTo(
                    "chat/$chatId",
                    if (isIndirect) "general chat" else "job chat"
                )
            }
        }
    )
}
