package com.seldaro.testing

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.seldaro.app.CommunicationApp
import com.seldaro.auth.core.handler.AuthHandler
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Polls [condition] for at most 10 s. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** The value [call] hands its callback, waited for at most 10 s. */
fun <T> await(call: ((T) -> Unit) -> Unit): T =
    CompletableFuture<T>().also { future -> call { future.complete(it) } }.get(10, TimeUnit.SECONDS)

/** Runs [block] signed in as [user], then signs the user before it in again. */
fun <T> asUser(user: String, block: () -> T): T {
    val before = AuthHandler.shared().userId
    return try { AuthHandler.shared().signIn(user); block() } finally { AuthHandler.shared().signIn(before) }
}

/** Waits at most 10 s until some node shows [text], or with [present] false until none does. */
fun ComposeContentTestRule.waitForText(text: String, present: Boolean = true, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() == present }

/** The program's window content, then the bar's [tab] clicked as a user would; returns the navigation. */
fun ComposeContentTestRule.showApp(tab: String? = null): NavHostController {
    lateinit var nav: NavHostController
    setContent { nav = rememberNavController(); CommunicationApp(nav) }
    if (tab != null) onNode(isSelectable() and hasText(tab)).performClick()
    return nav
}
