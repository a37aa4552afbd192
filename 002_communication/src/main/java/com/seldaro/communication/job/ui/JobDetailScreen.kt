/*
 * Shows the selected job from JobViewModel as a scrollable detail page under a top bar with a back
 * action. Content collects the view model's selectedJob flow as Compose state, so each new value
 * recomposes the page. A non-null job is laid out as heading texts, its description, DetailRow
 * label and value lines, then an Apply Now button. DetailRow gives every label the same fixed
 * width so the values line up in one column.
 */
package com.seldaro.communication.job.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.communication.job.viewModel.JobViewModel
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class JobDetailScreen {
    @Composable
    fun Content() {
        val viewModel = rememberViewModel { JobViewModel() }
        val state by viewModel.selectedJob.collectAsState()
        // While no job is selected the composable returns early and emits nothing, not even the
        // top bar; it renders once the flow holds a job.
        val job = state ?: return
        val spacing = SeldaroDesignSystem.spacing

        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar(title = "Job Detail", onBack = { AppNavigator.shared().navigateBackSafe() })
            // Only this inner column scrolls, so the top bar above it stays in place while long
            // job text moves.
            Column(
                modifier = Modifier.fillMaxSize().padding(spacing.lg).verticalScroll(rememberScrollState())
            ) {
                Text(job.headline, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(spacing.xs))
                Text(job.designation, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium), color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(spacing.xs))
                Text(job.employmentType, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(spacing.md))
                Text(job.description, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(spacing.md))
                DetailRow("Openings", job.openings.toString())
                // Minimum and maximum are joined with a dash, so 2 and 5 show as "2 - 5 years".
                DetailRow("Experience", "${job.minExperience} - ${job.maxExperience} years")
                // Amounts are shown as they are stored, with no currency or formatting added, for
                // example "30000 - 50000".
                DetailRow("Salary", "${job.minSalary} - ${job.maxSalary}")
                DetailRow("Skills", job.skills)
                DetailRow("Company", job.companyName)
                DetailRow("City", job.city)
                // Contact person and phone share one line, separated by a bullet, as "name •
                // phone".
                DetailRow("Contact", "${job.contactPerson} • ${job.phone}")
                Spacer(Modifier.height(spacing.xxl))
                SeldaroButton("Apply Now", onClick = {})
                Spacer(Modifier.height(spacing.xxxl))
            }
        }
    }
}

/** One "label: value" line of the job's facts. */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(Modifier.padding(vertical = SeldaroDesignSystem.spacing.xs)) {
        // The label width comes from spacing.celebration; because every row uses it, values start
        // at the same horizontal position.
        Text(label, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.width(SeldaroDesignSystem.spacing.celebration))
        Text(value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
    }
}
