/*
 * Builds a Compose job-posting form with fifteen text fields, split under two headings, and each
 * field keeps its own remembered string state. Typing updates only that state. Submit trims every
 * value, turns the three count fields into Ints, builds a CreateJobRequest and passes it to
 * JobViewModel.createJob. The callback given to createJob navigates back, and so does the top
 * bar's back action.
 */
package com.seldaro.communication.job.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.communication.job.viewModel.JobViewModel
import com.seldaro.core.feature.job.network.CreateJobRequest
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Holds no state of its own. All form state lives in the composition of Content, so each place
 * Content is composed gets an independent form.
 */
class JobPostScreen {

    /**
     * Draws a fixed top bar above a scrolling form column and wires Submit to the view model.
     * Field text survives recomposition through plain remember, which does not keep it across
     * configuration changes or process death.
     */
    @Composable
    fun Content() {
        // Create ViewModel instance with remember
        val viewModel = rememberViewModel { JobViewModel() }
        
        // Form state
        var headline by remember { mutableStateOf("") }
        // Every field starts empty and holds a plain String, so even numeric fields accept any
        // text; it is only read as a number at submit time.
        var designation by remember { mutableStateOf("") }
        var employmentType by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        var openings by remember { mutableStateOf("") }
        var minExperience by remember { mutableStateOf("") }
        var maxExperience by remember { mutableStateOf("") }
        // Kept and sent as one trimmed string; the form never splits it into separate skills.
        var skills by remember { mutableStateOf("") } // comma separated
        // Salaries stay text all the way into the request, unlike the count fields, so no numeric
        // conversion or fallback applies to them.
        var minSalary by remember { mutableStateOf("") }
        var maxSalary by remember { mutableStateOf("") }

        var companyName by remember { mutableStateOf("") }
        var contactPerson by remember { mutableStateOf("") }
        var phone by remember { mutableStateOf("") }
        var city by remember { mutableStateOf("") }
        var address by remember { mutableStateOf("") }

        // The top bar sits outside the scrolling column, so it stays pinned while the form scrolls
        // beneath it.
        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar(
                title = "Post a job",
                onBack = { 
                    AppNavigator.shared().navigateBackSafe()
                }
            )

            // Padding comes before verticalScroll in the chain, so the scrolled content is laid
            // out inside the padded area rather than padding scrolling away with it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.lg)
                    .verticalScroll(rememberScrollState())
            ) {
                SectionTitle(text = "Basic job details")

                SeldaroTextField(
                    value = headline,
                    onValueChange = { headline = it },
                    placeholder = "Job posting headline",
                )
                // Fields within a section use the small gap; an lg gap comes before the next
                // heading and an xxl gap before Submit.
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = designation,
                    onValueChange = { designation = it },
                    placeholder = "Designation",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = employmentType,
                    onValueChange = { employmentType = it },
                    placeholder = "Employment Type (e.g. Full Time, Permanent)",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = description,
                    onValueChange = { description = it },
                    placeholder = "Job Description",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = openings,
                    onValueChange = { openings = it },
                    placeholder = "No Of Openings",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = minExperience,
                    onValueChange = { minExperience = it },
                    placeholder = "Min Experience (years)",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = maxExperience,
                    onValueChange = { maxExperience = it },
                    placeholder = "Max Experience (years)",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = skills,
                    onValueChange = { skills = it },
                    placeholder = "Skills (comma separated)",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = minSalary,
                    onValueChange = { minSalary = it },
                    placeholder = "Min Salary",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = maxSalary,
                    onValueChange = { maxSalary = it },
                    placeholder = "Max Salary",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.lg))

                // Comes after the lg spacer, so the gap between sections is wider than the gap
                // between fields.
                SectionTitle(text = "About company")
                SeldaroTextField(
                    value = companyName,
                    onValueChange = { companyName = it },
                    placeholder = "Company Name",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = contactPerson,
                    onValueChange = { contactPerson = it },
                    placeholder = "Contact Person Name",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    placeholder = "Phone Number",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = city,
                    onValueChange = { city = it },
                    placeholder = "City",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

                SeldaroTextField(
                    value = address,
                    onValueChange = { address = it },
                    placeholder = "Job Address",
                )
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxl))

                // Keyed only on viewModel, so the lambda is built once per view model. It still
                // reads current text because the delegated vars read their State objects each time
                // the lambda runs, not when it is created.
                val onSubmit = remember(viewModel) {
                    {
                        // Every value is trimmed first. Counts fall back to 0 when the text is not
                        // a whole Int. For example, "  3 " trims to "3" and gives 3, while "",
                        // "2.5", "three" or "99999999999" (beyond Int range) all give 0, so an
                        // empty or invalid entry is sent as zero rather than rejected.
                        val req = CreateJobRequest(
                            headline = headline.trim(),
                            designation = designation.trim(),
                            employmentType = employmentType.trim(),
                            description = description.trim(),
                            numberOfOpenings = openings.trim().toIntOrNull() ?: 0,
                            experienceMinYears = minExperience.trim().toIntOrNull() ?: 0,
                            experienceMaxYears = maxExperience.trim().toIntOrNull() ?: 0,
                            skills = skills.trim(),
                            minSalary = minSalary.trim(),
                            maxSalary = maxSalary.trim(),
                            city = city.trim(),
                            jobAddress = address.trim(),
                            companyName = companyName.trim(),
                            contactPersonName = contactPerson.trim(),
                            phone = phone.trim(),
                        )
                        // The trailing lambda pops this screen. When it runs, and whether it runs
                        // at all on failure, depends on createJob.
                        viewModel.createJob(req) {
                            AppNavigator.shared().navigateBackSafe()
                        }
                    }
                }

                // The button gets the remembered lambda, so its onClick keeps the same identity
                // across recompositions.
                SeldaroButton(text = "Submit", onClick = onSubmit)

                // The bottom gap lets Submit scroll clear of the screen edge.
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxxl))
            }
        }
    }
}

/** Bold heading above a group of form fields. */
@Composable
private fun SectionTitle(text: String) {
    // Uses titleMedium forced to bold, in the onSurface color of the current theme.
    Text(text, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.onSurface)
    // The small gap below is part of the heading, so callers place the first field right after
    // SectionTitle without adding their own spacer.
    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))
}
