/*
 * Checks the profile screens and the platform-profile gate against the stub backend, with alice
 * signed in and stored on the server. The view screen must show her name, number and gender label.
 * The edit screen must send the changed fields to the server and update the profile repository.
 * The gate must create a platform profile once per user, return that first one on later creates,
 * and refuse to create one for another user.
 */
package com.seldaro.communication.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.seldaro.communication.profile.handler.ProfileHandler
import com.seldaro.communication.profile.ui.EditProfileScreen
import com.seldaro.communication.profile.ui.ProfileScreen
import com.seldaro.communication.userplatformprofile.network.rememberPlatformProfileGateHandlers
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.PlatformProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest
import com.seldaro.testing.TestBackend
import com.seldaro.testing.waitForText
import com.seldaro.ui.component.profilegate.ProfileGateHandlers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

class ProfileTest {
    /**
     * gender 2 is shown as "Female"; the edit test picks "Male" and expects gender 1 on the
     * server.
     */
    @get:Rule(order = 0) val backend = TestBackend("alice", SeldaroUser(id = "alice", name = "Alice Moreau", mobile = "+33600000001", gender = 2))
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun profileShowsTheSignedInUsersDetails() {
        // Renders the screen object alone, outside the app's navigation.
        compose.setContent { ProfileScreen().Content() }
        compose.waitForText("Alice Moreau")
        compose.waitForText("+33600000001")
        compose.waitForText("Female")
    }

    @Test
    fun editProfileSavesTheDetails() {
        compose.setContent { EditProfileScreen().Content() }
        // The form fills in after it loads; acting before the name field holds "Alice Moreau"
        // would find no node.
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction() and hasText("Alice Moreau")).fetchSemanticsNodes().isNotEmpty() }
        // Finds the name field by its current value, which distinguishes it from the other text
        // fields.
        compose.onNode(hasSetTextAction() and hasText("Alice Moreau")).performTextReplacement("Alice Dupont")
        // The empty email field is found by the text "Email" it shows while empty.
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextReplacement("alice@example.org")
        compose.onNodeWithText("Male").performClick()
        compose.onNodeWithText("Save").performClick()

        // Waits for the saved name in the repository before reading the server's copy.
        compose.waitUntil(5_000) { ProfileHandler.shared().repository.profile.value.name == "Alice Dupont" }
        // The whole stored record is compared, so any other field that changed would fail the
        // test; updatedAt is blanked because the server sets it.
        assertEquals(
            SeldaroUser(id = "alice", name = "Alice Dupont", mobile = "+33600000001", email = "alice@example.org", gender = 1),
            backend.state.users.getValue("alice").copy(updatedAt = ""),
        )
    }

    @Test
    fun platformProfileGateCreatesOnceAndOnlyForTheCaller() {
        // Assigned during composition, so it is only read after waitForIdle.
        lateinit var gate: ProfileGateHandlers<RetrievePlatformProfileRequest, CreatePlatformProfileRequest, PlatformProfileResponse>
        // The handlers come from a remember function, which only runs inside composition.
        compose.setContent { gate = rememberPlatformProfileGateHandlers() }
        compose.waitForIdle()
        runBlocking {
            // Before any create, retrieve succeeds with a null payload.
            assertNull(gate.retrieve(RetrievePlatformProfileRequest("alice")).getOrThrow().payload)
            assertEquals("Alice M.", gate.create(CreatePlatformProfileRequest("alice", "Alice M.")).getOrThrow().payload?.name)
            // A second create with another name returns the existing "Alice M.", not "Other".
            assertEquals("Alice M.", gate.create(CreatePlatformProfileRequest("alice", "Other")).getOrThrow().payload?.name)
            assertEquals("Alice M.", gate.retrieve(RetrievePlatformProfileRequest("alice")).getOrThrow().payload?.name)

            // Creating bob's profile while signed in as alice fails as an ApiError.Server carrying
            // 403.
            val refused = gate.create(CreatePlatformProfileRequest("bob", "Bob")).exceptionOrNull() as ApiError.Server
            assertEquals(403 to "not your profile", refused.status to refused.message)
        }
    }
}
