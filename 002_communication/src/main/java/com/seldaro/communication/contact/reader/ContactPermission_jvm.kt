package com.seldaro.communication.contact.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * JVM/Desktop stub for contact permission launcher.
 * Contacts permission is not applicable on desktop.
 */
@Composable
fun rememberContactPermissionLauncher(onResult: (Boolean) -> Unit): () -> Unit = remember(onResult) {
    {
        // Always reports the permission as denied, so callers take their no-permission path on
        // desktop.
        onResult(false)
    }
}
