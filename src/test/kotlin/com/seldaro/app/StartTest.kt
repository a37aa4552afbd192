package com.seldaro.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.testing.TestBackend
import com.seldaro.testing.showApp
import com.seldaro.testing.waitFor
import com.seldaro.testing.waitForText
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.stopKoin

/** Issue 9: the program starts on the conversation list, and every tab of its bar opens its screen. */
class StartTest {
    @get:Rule(order = 0) val backend = TestBackend("alice", SeldaroUser(id = "alice", name = "Alice Moreau"))
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun theStartShowsTheChatsAndEachTabItsScreen() {
        stopKoin()
        startCommunication()
        waitFor("alice online") { backend.state.hub.isOnline("alice") }
        compose.showApp()
        compose.waitForText("Start New Conversation")
        val shows = mapOf(
            "Chats" to "Start New Conversation", "Contacts" to "Create contact", "Feed" to "Colleague", "Events" to "All Events",
            "Tasks" to "All Tasks", "Work" to "Find Work", "Profile" to "Alice Moreau",
        )
        for (tab in topLevelRoutes.drop(1) + topLevelRoutes[0]) {
            compose.onNode(isSelectable() and hasText(tab.label)).performClick()
            compose.waitForText(shows.getValue(tab.label))
        }
    }
}
