package com.seldaro.communication.call.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.seldaro.communication.call.viewModel.InCallViewModel
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.navigation.navigator.AppNavigator

internal class InCallScreen(private val roomId: String) {

    @Composable
    fun Content() {

        val viewModel = rememberViewModel(roomId) { InCallViewModel() }

        // Joins once per roomId rather than on every recomposition; a new roomId runs join again.
        LaunchedEffect(roomId) {
            viewModel.join(roomId)
        }

        // Leaves the room before navigating back.
        val onLeave: () -> Unit = {
            viewModel.leave()
            AppNavigator.shared().navigateBackSafe()
        }

        InCallContent(viewModel, onLeave)
    }
}
