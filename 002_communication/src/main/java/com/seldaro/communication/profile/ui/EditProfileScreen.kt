/*
 * Shows an editable copy of the profile held by ProfileViewModel and sends it back through update.
 * Each field is local Compose state seeded from the current profile and reseeded whenever that
 * value changes, so a profile arriving from retrieve or from a save replaces the form contents.
 * The screen leaves only after the view model reports that the server stored the changes.
 */
package com.seldaro.communication.profile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.seldaro.communication.profile.viewModel.ProfileViewModel
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/** Edits the signed-in user's personal details (friendly/profile/edit); Save goes back once the server stored them. */
class EditProfileScreen {

    @Composable
    fun Content() {
        val viewModel = rememberViewModel { ProfileViewModel() }
        val user by viewModel.profile.collectAsState()

        // Runs once when the screen enters composition and fetches only while the held profile has
        // an empty id, so a profile already in the repository is reused without a request.
        LaunchedEffect(true) {
            if (user.id.isEmpty()) viewModel.retrieve()
        }

        // Keyed by the held user, so the form fills in when the profile arrives.
        var name by remember(user) { mutableStateOf(user.name) }
        var mobile by remember(user) { mutableStateOf(user.mobile) }
        var whatsapp by remember(user) { mutableStateOf(user.whatsapp) }
        // A null email becomes an empty field, and Save then sends an empty string for it.
        var email by remember(user) { mutableStateOf(user.email ?: "") }
        // Because every seed is keyed by user, a new profile value discards anything typed so far.
        var gender by remember(user) { mutableStateOf(user.gender) }

        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar(title = "Edit Profile", onBack = { AppNavigator.shared().navigateBackSafe() })
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.lg)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
            ) {
                SeldaroTextField(value = name, onValueChange = { name = it }, label = "Name")
                SeldaroTextField(value = mobile, onValueChange = { mobile = it }, label = "Mobile")
                SeldaroTextField(value = whatsapp, onValueChange = { whatsapp = it }, label = "WhatsApp")
                SeldaroTextField(value = email, onValueChange = { email = it }, label = "Email")
                Row(horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm)) {
                    // Gender is stored as a code: 1 shows as Male, 2 as Female; any other code
                    // leaves both chips unselected until one is tapped.
                    listOf(1 to "Male", 2 to "Female").forEach { (code, label) ->
                        FilterChip(selected = gender == code, onClick = { gender = code }, label = { Text(label) })
                    }
                }
                // Text fields are trimmed before sending; gender goes as-is. A failed save passes
                // false, and the form stays open with the edits intact.
                SeldaroButton(text = "Save", onClick = {
                    viewModel.update(name.trim(), mobile.trim(), whatsapp.trim(), email.trim(), gender) { saved ->
                        if (saved) AppNavigator.shared().navigateBackSafe()
                    }
                })
            }
        }
    }
}
