package com.seldaro.communication.conversation.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Icon content for the "add conversation" action.
internal val AddConversationIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Add,
        contentDescription = "Add conversation",
    )
}
