/*
 * Renders a form for entering a new contact and, on save, turns the entered text into a
 * Participant that is handed to ContactSyncViewModel. Each field lives in remembered Compose state
 * that the input callbacks update, and saveContact reads those values when Save is clicked.
 * Validation needs a non-blank first name and phone number. A failure sets an error flag that
 * shows a message, and editing either of those two fields clears it. A successful save calls
 * addManualContact and then navigates back, in that order.
 */
package com.seldaro.communication.contact.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation

import com.seldaro.communication.contact.viewModel.ContactSyncViewModel
import com.seldaro.communication.participant.model.Participant
import com.seldaro.ui.component.card.SeldaroFilledCard
import com.seldaro.ui.component.input.MobileTextField
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Holds no state of its own; all form state is created inside Content, so it is dropped when that
 * composable leaves the composition.
 */
class CreateContactScreen {
    @Composable
    fun Content() {
        // The factory lambda builds a ContactSyncViewModel; saveContact uses it as the only
        // destination for the new contact.
        val viewModel = rememberViewModel { ContactSyncViewModel() }

        // Each field string is wrapped in remember so typed text survives recomposition, and the
        // by delegate lets the callbacks assign plain strings. First name starts empty, so saving
        // straight away fails validation.
        var firstName by remember {
            mutableStateOf("")
        }

        var lastName by remember {
            mutableStateOf("")
        }

        var phoneNumber by remember {
            mutableStateOf("")
        }

        // Defaults to "+1" until the country callback of MobileTextField replaces it with the
        // chosen country's code; it is kept apart from the digits and only joined to them at save
        // time.
        var dialCode by remember {
            mutableStateOf("+1")
        }

        var company by remember {
            mutableStateOf("")
        }

        var jobTitle by remember {
            mutableStateOf("")
        }

        var department by remember {
            mutableStateOf("")
        }

        var notes by remember {
            mutableStateOf("")
        }

        // Error state
        val errorState = remember {
            // Kept as a MutableState object rather than a delegated var because this same object
            // is passed to MobileTextField; everything here reads and writes it through value.
            mutableStateOf(false)
        }

        // A local function, so it closes over the state holders and reads their current values at
        // click time, not at composition time.
        fun saveContact() {
            // Validate required fields
            if (firstName.isBlank() || phoneNumber.isBlank()) {
                // isBlank also rejects whitespace-only input, so a first name of three spaces
                // fails. Setting the flag and returning early means no Participant is built and
                // the screen stays open. Last name and company are optional.
                errorState.value = true
                return
            }

            // Create display name
            val displayName = buildString {
                // Trimming affects only the display name. Example: first name " Ann" and last name
                // "Lee " give "Ann Lee"; a last name of only spaces adds nothing, giving "Ann".
                append(firstName.trim())
                if (lastName.isNotBlank()) {
                    append(" ")
                    append(lastName.trim())
                }
            }

            // Joins the code and the number with no separator and no trimming. For example, "+44"
            // and "7700900123" give "+447700900123", and any spaces the user typed stay in the
            // result.
            val fullPhoneNumber = "${dialCode}${phoneNumber}"
            // The subtitle shows the untrimmed company when it is not blank, otherwise the full
            // phone number. The phone number is always the full one. The user id is left empty.
            val newParticipant = Participant(
                userId = "",
                displayName = displayName,
                subtitle = if (company.isNotBlank()) company else fullPhoneNumber,
                phoneNumber = fullPhoneNumber,
                isRegistered = false
            )

            // Save the contact
            viewModel.addManualContact(newParticipant)

            // Navigate back
            AppNavigator.shared()
                .navigateBackSafe()
        }

        // The top bar stays fixed while the inner column scrolls. Its back action navigates
        // without calling saveContact, so entered text is discarded.
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Top Bar
            SeldaroTopBar(
                title = "Create Contact",
                onBack = {
                    AppNavigator.shared()
                        .navigateBackSafe()
                }
            )


            // Scrollable Content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(SeldaroDesignSystem.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(
                    SeldaroDesignSystem.spacing.md
                )
            ) {
                // Header Card (Filled UI Component)
                SeldaroFilledCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = SeldaroDesignSystem.shapes.large,
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                }

                // Basic Information Section
                Text(
                    text = "Basic Information",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    ),
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.sm)
                )

                // First Name - SeldaroTextField
                SeldaroTextField(
                    value = firstName,
                    onValueChange = {
                        firstName = it
                        errorState.value = false
                    },
                    label = "First Name *",
                    placeholder = "Enter first name"
                )

                // Last Name - SeldaroTextField
                SeldaroTextField(
                    value = lastName,
                    onValueChange = { lastName = it },
                    label = "Last Name",
                    placeholder = "Enter last name"
                )

                // Phone Number - MobileTextField
                Text(
                    text = "Mobile Number *",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.Medium
                    ),
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xs)
                )

                // The arguments are positional, so their order must match MobileTextField's
                // parameter list. The first callback receives an object whose text becomes
                // phoneNumber, and the second receives the selected country and updates dialCode.
                MobileTextField(
                    phoneNumber,
                    "Phone number",
                    "phone",
                    "Mobile",
                    VisualTransformation.None,
                    errorState,
                    { value ->
                        phoneNumber = value.text
                        // Editing the phone number clears the error, as does editing the first
                        // name; changes to any other field leave the message shown.
                        errorState.value = false
                    },
                    { country ->
                        dialCode = country.countryPhoneCode
                    }
                )

                // Work Information Section
                Text(
                    text = "Work Information (Optional)",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    ),
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.lg)
                )

                // Company - SeldaroTextField
                SeldaroTextField(
                    value = company,
                    onValueChange = { company = it },
                    label = "Company",
                    placeholder = "Enter company name"
                )

                // Job Title - SeldaroTextField
                SeldaroTextField(
                    value = jobTitle,
                    onValueChange = { jobTitle = it },
                    label = "Job Title",
                    placeholder = "Enter job title"
                )

                // Department - SeldaroTextField
                SeldaroTextField(
                    value = department,
                    onValueChange = { department = it },
                    label = "Department",
                    placeholder = "Enter department"
                )

                // Additional Information Section
                Text(
                    text = "Additional Information (Optional)",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    ),
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.lg)
                )

                // Notes - multi-line SeldaroTextField
                SeldaroTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = "Notes",
                    placeholder = "Add any notes...",
                    isPassword = false,
                    singleLine = false,
                    maxLines = 4
                )

                // Error Message
                if (errorState.value) {
                    // Shown only while the flag is true, that is after a failed save and before
                    // the next edit to the first name or phone number.
                    Text(
                        text = "Please fill in all required fields (*)",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xs)
                    )
                }

                // Save Button
                Button(
                    onClick = {
                        saveContact()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = SeldaroDesignSystem.spacing.lg),
                    shape = SeldaroDesignSystem.shapes.medium,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    // Clicking runs saveContact, which either sets the error flag or adds the
                    // contact and navigates back.
                    Text(text = "Save")
                }
            }
        }
    }
}
