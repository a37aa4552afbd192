package com.seldaro.core.multitenant

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** The id of the tenant the session now belongs to, replayed to new subscribers. */
object TenantSwitchBroadcast {
    private val _events = MutableSharedFlow<String>(replay = 1)
    val events: SharedFlow<String> = _events
}
