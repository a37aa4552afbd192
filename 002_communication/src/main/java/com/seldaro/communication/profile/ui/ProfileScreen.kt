/*
 * Renders the signed-in user's profile as three stacked cards in a scrolling column, with only the
 * personal card fed from ProfileViewModel's profile flow. The top bar carries an edit action and
 * no back handler.
 */
package com.seldaro.communication.profile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.seldaro.communication.profile.ui.component.EducationalInfoCard
import com.seldaro.communication.profile.ui.component.PersonalInfoCard
import com.seldaro.communication.profile.ui.component.ProfessionalInfoCard
import com.seldaro.communication.profile.viewModel.ProfileViewModel
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/** The signed-in user's details (friendly/profile); the pencil opens friendly/profile/edit. */
class ProfileScreen {

    @Composable
    fun Content() {
        val viewModel = rememberViewModel { ProfileViewModel() }
        // Until the first reply arrives this is whatever the repository already holds.
        val user by viewModel.profile.collectAsState()

        // Requests the profile each time this screen enters composition, regardless of what is
        // already held.
        LaunchedEffect(true) {
            viewModel.retrieve()
        }

        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar(
                title = "Profile",
                trailingIcon = {
                    IconButton(onClick = { AppNavigator.shared().navigate("friendly/profile/edit") }) {
                        Icon(Icons.Default.Edit, contentDescription = "Edit profile")
                    }
                }
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.lg)
                    .verticalScroll(rememberScrollState())
            ) {
                PersonalInfoCard(user)
                // Both cards get no arguments; for EducationalInfoCard that means only its caption
                // and icon tile appear.
                ProfessionalInfoCard()
                EducationalInfoCard()
            }
        }
    }
}
