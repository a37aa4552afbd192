package com.seldaro.communication.di

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.multitenant.TenantSwitchBroadcast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 * Collects the tenant broadcast, resetting [target] through [reset] on each session change.
 * A failing reset is logged and the collection goes on.
 */
internal fun <T : Any> CoroutineScope.resetOnSessionEnd(
    target: T,
    reset: (T) -> Unit,
) = launch {
    // The value the broadcast replays to a new subscriber; its delivery is not a new session.
    var replayed: String? = null

    TenantSwitchBroadcast.events
        .onStart { replayed = TenantSwitchBroadcast.events.replayCache.lastOrNull() }
        .collect { appId ->
            val pendingReplay = replayed
            // Only the first delivered value can be the replay, so later events with the same id
            // still reset.
            replayed = null
            // The replayed value marks the session already in place, so no reset runs for it.
            if (pendingReplay != null && appId == pendingReplay) return@collect
            try {
                reset(target)
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the launched collector can be stopped.
                throw ce
            } catch (t: Throwable) {
                // The failure is logged rather than thrown, so later session changes still reach
                // the reset.
                SeldaroLogger.e(
                    "CommunicationSessionReset",
                    "reset() of " + target::class.simpleName +
                        " threw on a session end; the subscription is kept alive.",
                    t
                )
            }
        }
}
