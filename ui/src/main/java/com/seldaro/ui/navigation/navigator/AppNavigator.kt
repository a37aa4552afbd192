package com.seldaro.ui.navigation.navigator

import androidx.navigation.NavHostController
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The app's one navigator. Whoever hosts the NavHost sets [controller]; screens navigate through
 * [shared] and read their arguments from [latestArgs], since routes carry no placeholders.
 * Navigation runs on the UI thread, so callbacks from background work may call it directly; calls take effect in
 * the order they are made, wherever they are made from.
 */
class AppNavigator private constructor() {
    var controller: NavHostController? = null

    private val _latestArgs = MutableStateFlow(NavArgs())
    val latestArgs: StateFlow<NavArgs> = _latestArgs.asStateFlow()

    /** The arguments each back stack entry was opened with, by entry id, so going back brings them back. */
    private val argsByEntry = mutableMapOf<String, NavArgs>()

    private val ui = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Stores [args] for the destination, then navigates to [route]. */
    fun navigate(route: String, args: NavArgs = NavArgs()) {
        ui.launch {
            _latestArgs.value = args
            val navController = controller
            if (navController == null) {
                SeldaroLogger.w(TAG, "No controller yet, cannot navigate to $route")
            } else {
                navController.navigate(route)
                navController.currentBackStackEntry?.let { argsByEntry[it.id] = args }
            }
        }
    }

    /** Navigates to [route]; [label] names the destination in the log. */
    fun navigateTo(route: String, label: String) {
        SeldaroLogger.d(TAG, "Navigating to $label ($route)")
        navigate(route)
    }

    /** Goes back one entry, only when there is an entry to go back to, with the arguments that entry was opened with. */
    fun navigateBackSafe() {
        ui.launch {
            val navController = controller ?: return@launch
            val previous = navController.previousBackStackEntry ?: return@launch
            argsByEntry.remove(navController.currentBackStackEntry?.id)
            _latestArgs.value = argsByEntry[previous.id] ?: NavArgs()
            navController.popBackStack()
        }
    }

    companion object {
        private const val TAG = "AppNavigator"
        private val instance = AppNavigator()

        fun shared(): AppNavigator = instance
    }
}
