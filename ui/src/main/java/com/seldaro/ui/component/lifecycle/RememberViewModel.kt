package com.seldaro.ui.component.lifecycle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import com.seldaro.core.app.AppViewModel

/**
 * Keeps one view model per [keys] while in composition. The view model is cleared when it leaves
 * composition or when the keys change and a new one replaces it.
 */
@Composable
fun <T : AppViewModel> rememberViewModel(vararg keys: Any?, factory: () -> T): T {
    val viewModel = remember(*keys) { factory() }
    DisposableEffect(viewModel) {
        onDispose { viewModel.onCleared() }
    }
    return viewModel
}
