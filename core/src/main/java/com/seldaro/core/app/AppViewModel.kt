/*
 * Gives subclasses a coroutine scope on the Default dispatcher and empty search hooks they may
 * override.
 */
package com.seldaro.core.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.atomic.AtomicInteger

/** Base of every view model: owns [scope] until [onCleared], and a loading counter. */
abstract class AppViewModel {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its other coroutines.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val loadingCount = AtomicInteger(0)

    fun startLoading() {
        loadingCount.incrementAndGet()
    }

    fun stopLoading() {
        // Clamped at zero, so an extra stop at 0 leaves 0, not -1.
        loadingCount.updateAndGet { (it - 1).coerceAtLeast(0) }
    }

    open fun changeSearchQuery(value: String) {}

    open fun performSearch(value: String) {}

    open fun onCleared() {
        scope.cancel()
    }
}
