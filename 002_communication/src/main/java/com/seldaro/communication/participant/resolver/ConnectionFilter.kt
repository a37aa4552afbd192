package com.seldaro.communication.participant.resolver

/** Affinity-specific filter options passed to [ParticipantProvider.filterByAffinity]. */
data class ConnectionFilter(
    val connectionType  : String  = "",
    val activeWithinDays: Int     = 0,
    val onlineOnly      : Boolean = false,
    val searchQuery     : String  = ""
)
