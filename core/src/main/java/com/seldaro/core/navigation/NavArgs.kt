package com.seldaro.core.navigation

/** Arguments handed to a destination through the navigator. */
data class NavArgs(
    val conversationId: String = "",
    val businessId: String = "",
)
