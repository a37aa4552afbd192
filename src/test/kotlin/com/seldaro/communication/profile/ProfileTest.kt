package com.seldaro.communication.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.seldaro.communication.profile.handler.IProfileHandler
import com.seldaro.communication.profile.handler.ProfileHandler
import com.seldaro.communication.profile.network.IProfileNetwork
import com.seldaro.communication.profile.network.ProfileNetwork
import com.seldaro.communication.profile.repository.IProfileRepository
import com.seldaro.communication.profile.repository.ProfileRepository
import com.seldaro.communication.profile.ui.EditProfileScreen
import com.seldaro.communication.profile.ui.ProfileScreen
import com.seldaro.communication.userplatformprofile.network.IUserPlatformProfileNetwork
import com.seldaro.communication.userplatformprofile.network.UserPlatformProfileNetwork
import com.seldaro.communication.userplatformprofile.network.rememberPlatformProfileGateHandlers
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.PlatformProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest
import com.seldaro.testing.TestBackend
import com.seldaro.ui.component.profilegate.ProfileGateHandlers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.dsl.bind
import org.koin.dsl.module

class ProfileTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var backend: TestBackend

    @Before
    fun start() {
        backend = TestBackend("alice", module {
            single { ProfileHandler() } bind IProfileHandler::class
            single { ProfileRepository() } bind IProfileRepository::class
            single { ProfileNetwork() } bind IProfileNetwork::class
            single { UserPlatformProfileNetwork() } bind IUserPlatformProfileNetwork::class
        })
        backend.state.users["alice"] = SeldaroUser(id = "alice", name = "Alice Moreau", mobile = "+33600000001", gender = 2)
    }

    @After
    fun stop() = backend.stop()

    private fun waitForText(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun profileShowsTheSignedInUsersDetails() {
        compose.setContent { ProfileScreen().Content() }
        waitForText("Alice Moreau")
        waitForText("+33600000001")
        waitForText("Female")
    }

    @Test
    fun editProfileSavesTheDetails() {
        compose.setContent { EditProfileScreen().Content() }
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction() and hasText("Alice Moreau")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("Alice Moreau")).performTextReplacement("Alice Dupont")
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextReplacement("alice@example.org")
        compose.onNodeWithText("Male").performClick()
        compose.onNodeWithText("Save").performClick()

        compose.waitUntil(5_000) { ProfileHandler.shared().repository.profile.value.name == "Alice Dupont" }
        assertEquals(
            SeldaroUser(id = "alice", name = "Alice Dupont", mobile = "+33600000001", email = "alice@example.org", gender = 1),
            backend.state.users.getValue("alice").copy(updatedAt = ""),
        )
    }

    @Test
    fun platformProfileGateCreatesOnceAndOnlyForTheCaller() {
        lateinit var gate: ProfileGateHandlers<RetrievePlatformProfileRequest, CreatePlatformProfileRequest, PlatformProfileResponse>
        compose.setContent { gate = rememberPlatformProfileGateHandlers() }
        compose.waitForIdle()
        runBlocking {
            assertNull(gate.retrieve(RetrievePlatformProfileRequest("alice")).getOrThrow().payload)
            assertEquals("Alice M.", gate.create(CreatePlatformProfileRequest("alice", "Alice M.")).getOrThrow().payload?.name)
            assertEquals("Alice M.", gate.create(CreatePlatformProfileRequest("alice", "Other")).getOrThrow().payload?.name)
            assertEquals("Alice M.", gate.retrieve(RetrievePlatformProfileRequest("alice")).getOrThrow().payload?.name)

            val refused = gate.create(CreatePlatformProfileRequest("bob", "Bob")).exceptionOrNull() as ApiError.Server
            assertEquals(403 to "not your profile", refused.status to refused.message)
        }
    }
}
