/*
 * Runs the desktop program. main first calls startCommunication, which starts Koin, opens the
 * sandbox session and wires the realtime socket's call and presence callbacks, then opens a window
 * showing CommunicationApp. CommunicationApp hands its NavHostController to the shared
 * AppNavigator, which the socket callbacks and the tab bar navigate through. It also builds one
 * graph from the chat graph plus appRoutes. A bar below the host shows one tab per topLevelRoutes
 * entry and marks the tab whose route matches the current destination.
 */
package com.seldaro.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Work
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.di.communicationModule
import com.seldaro.communication.navigation.graph.CommunicationNavGraph
import com.seldaro.communication.navigation.route.CommunicationNavRoute
import com.seldaro.communication.participant.directory.ChatParticipantDirectory
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.communication.seldaro.navigation.route.SeldaroAppNavRoute
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.navigation.navigator.AppNavigator
import org.koin.core.context.startKoin
import com.seldaro.core.constant.SeldaroConfig

/** A tab of the bar: a top-level route with its label and icon. */
internal class TopLevelRoute(val route: String, val label: String, val icon: ImageVector)

/**
 * Tabs appear in this order; a tab is marked only when the current route string equals its route
 * exactly, so a destination such as task detail marks no tab.
 */
internal val topLevelRoutes = listOf(
    TopLevelRoute(CommunicationNavRoute.root, "Chats", Icons.Filled.Chat),
    TopLevelRoute(CommunicationNavRoute.contacts, "Contacts", Icons.Filled.Contacts),
    TopLevelRoute(SeldaroAppNavRoute.feed, "Feed", Icons.Filled.DynamicFeed),
    TopLevelRoute(SeldaroAppNavRoute.events, "Events", Icons.Filled.Event),
    TopLevelRoute(SeldaroAppNavRoute.tasks, "Tasks", Icons.Filled.TaskAlt),
    TopLevelRoute(SeldaroAppNavRoute.findWork, "Work", Icons.Filled.Work),
    TopLevelRoute(SeldaroAppNavRoute.profile, "Profile", Icons.Filled.Person),
)

/** Starts the module: Koin, then the session against the backend named by the `seldaro.host` setting. */
fun startCommunication() {
    /**
     * Koin is started before the directory is fetched through SeldaroKoin at the end of this
     * function.
     */
    startKoin { modules(communicationModule) }
    /**
     * Each value falls back when its setting is absent, so with nothing set the session uses sid
     * and secret "desktop" against 127.0.0.1.
     */
    SeldaroCommunication.shared().setupSandbox(
        sid = SeldaroConfig.setting("seldaro.sid", "desktop"),
        secret = SeldaroConfig.setting("seldaro.secret", "desktop"),
        ip = SeldaroConfig.setting("seldaro.host", "127.0.0.1"),
    )
    // The host's part of the realtime callbacks: a ringing call opens the incoming-call screen, a declined or ended
    // call closes the call screen opened for it, and presence reaches the participant directory.
    CommunicationSocket.shared().onCallIncoming = { callId, _, _ ->
        AppNavigator.shared().navigate(CommunicationNavRoute.incomingCall, NavArgs(conversationId = callId))
    }
    /**
     * Declined and ended calls take the same path; only the call id decides whether a screen
     * closes.
     */
    CommunicationSocket.shared().onCallDeclined = ::leaveCallScreen
    CommunicationSocket.shared().onCallEnded = ::leaveCallScreen
    /**
     * The reference is bound now, so the directory instance fetched at startup is the one that
     * receives every later presence update.
     */
    CommunicationSocket.shared().onPresence = SeldaroKoin.get<ChatParticipantDirectory>()::applyPresence
}

/** Goes back from the in-call or incoming-call screen when it was opened for [callId]. */
private fun leaveCallScreen(callId: String) = with(AppNavigator.shared()) {
    // Before CommunicationApp has set the controller, or after it is disposed, this chain yields
    // null, the check below fails and nothing happens.
    val route = controller?.currentBackStack?.value?.lastOrNull()?.destination?.route
    // Both parts must hold: ending call B while the screen shows call A leaves it open. The
    // incoming-call screen gets the call id as conversationId from onCallIncoming above.
    if (route in listOf(CommunicationNavRoute.inCall, CommunicationNavRoute.incomingCall) && latestArgs.value.conversationId == callId) {
        navigateBackSafe()
    }
}

/** The one navigation of the program: the chat graph with the app's routes, and a bar of the top-level routes. */
@Composable
fun CommunicationApp(navController: NavHostController = rememberNavController()) {
    // Keyed on the controller, so a new controller replaces the old one, and leaving composition
    // clears it so navigation never reaches a controller no longer shown.
    DisposableEffect(navController) {
        AppNavigator.shared().controller = navController
        onDispose { AppNavigator.shared().controller = null }
    }
    // Built once per controller rather than on every recomposition.
    val graph = remember(navController) { CommunicationNavGraph().navGraph(navController) { appRoutes() } }
    // Observed as state, so the selected tab follows each navigation.
    val current by navController.currentBackStackEntryAsState()
    MaterialTheme {
        Column(Modifier.fillMaxSize()) {
            // The weight gives the host all the height the bar leaves over.
            Box(Modifier.weight(1f).fillMaxWidth()) { NavHost(navController, graph) }
            NavigationBar {
                for (tab in topLevelRoutes) {
                    NavigationBarItem(
                        selected = current?.destination?.route == tab.route,
                        onClick = { AppNavigator.shared().navigate(tab.route, NavArgs()) },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        }
    }
}

/**
 * The session and callbacks are set up before the window opens; closing the window ends the
 * program.
 */
fun main() {
    startCommunication()
    application {
        Window(onCloseRequest = ::exitApplication, title = "Seldaro", state = rememberWindowState(width = 1100.dp, height = 800.dp)) {
            CommunicationApp()
        }
    }
}
