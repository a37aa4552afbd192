/*
 * Gives composables a profile gate handler set wired to the shared UserPlatformProfileNetwork
 * instance.
 */
package com.seldaro.communication.userplatformprofile.network

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.PlatformProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest
import com.seldaro.ui.component.profilegate.ProfileGateHandlers

/**
 * Remembers platform profile gate handlers backed by the shared network.
 */
@Composable
fun rememberPlatformProfileGateHandlers(): ProfileGateHandlers<RetrievePlatformProfileRequest, CreatePlatformProfileRequest, PlatformProfileResponse> {
    // remember with no keys builds the handlers once while this call stays in the composition.
    // Recompositions then return that same object instead of a new one.
    return remember {
        PlatformProfileGateHandlers(network = UserPlatformProfileNetwork.shared())
    }
}
