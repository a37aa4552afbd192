package com.seldaro.communication.contact

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.seldaro.communication.contact.handler.ContactSyncHandler
import com.seldaro.communication.contact.handler.IContactSyncHandler
import com.seldaro.communication.contact.network.ContactEntry
import com.seldaro.communication.contact.network.ContactSyncNetwork
import com.seldaro.communication.contact.network.ContactSyncRequest
import com.seldaro.communication.contact.network.IContactSyncNetwork
import com.seldaro.communication.contact.repository.ContactSyncRepository
import com.seldaro.communication.contact.repository.IContactSyncRepository
import com.seldaro.communication.contact.ui.CreateContactScreen
import com.seldaro.communication.contact.viewModel.ContactSyncViewModel
import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.dsl.bind
import org.koin.dsl.module

/** The contact-sync lines of CommunicationModule. */
val contactModule = module {
    single { ContactSyncHandler() } bind IContactSyncHandler::class
    single { ContactSyncRepository() } bind IContactSyncRepository::class
    single { ContactSyncNetwork() } bind IContactSyncNetwork::class
}

fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

class ContactSyncTest {
    @get:Rule
    val compose = createComposeRule()

    // A user of its own per test: the contact cache on disk is kept per user.
    private val me = "amy${System.nanoTime()}"
    private lateinit var backend: TestBackend
    private val repository get() = ContactSyncHandler.shared().getRepository()

    @Before
    fun start() {
        backend = TestBackend(me, contactModule)
        backend.state.users["bob"] = SeldaroUser(id = "bob", name = "Bob", mobile = "+15551234")
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun aContactCreatedByHandIsSavedAndPromotedWhenItsNumberIsRegistered() {
        compose.setContent { CreateContactScreen().Content() }
        compose.onNode(hasSetTextAction() and hasText("First Name *")).performTextInput("Bobby")
        compose.onNodeWithTag("phone").performTextInput("5551234")
        compose.onNodeWithText("Save").performScrollTo().performClick()

        waitFor("promotion") { repository.syncedContacts.value.any { it.userId == "bob" } }
        assertEquals(Participant("bob", "Bobby", "+15551234", "+15551234", true), repository.syncedContacts.value.single())
        assertTrue(repository.unregisteredContacts.value.isEmpty())
    }

    @Test
    fun theCreateScreenSavesNothingWithABlankFirstNameOrPhoneNumber() {
        compose.setContent { CreateContactScreen().Content() }
        val firstName = compose.onNode(hasSetTextAction() and hasText("First Name *"))
        firstName.performTextInput("   ")
        compose.onNodeWithTag("phone").performTextInput("5550000")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.onNodeWithText("Please fill in all required fields (*)").assertExists()

        firstName.performTextReplacement("Zed")
        compose.onNodeWithTag("phone").performTextReplacement("")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.onNodeWithText("Please fill in all required fields (*)").assertExists()
        assertTrue(repository.unregisteredContacts.value.isEmpty())
    }

    @Test
    fun syncedContactsLoadSplitIntoRegisteredAndUnregistered() {
        val sync = runBlocking {
            ContactSyncNetwork.shared().syncContactsAsync(
                ContactSyncRequest(me, listOf(ContactEntry("Bob", "5551234", "+1"), ContactEntry("Zed", "5550000", "+1")))
            ).getOrThrow()
        }
        assertEquals(listOf("bob"), sync.payload.map { it.userId })
        assertEquals(listOf("Zed"), sync.unregistered.map { it.name })

        val viewModel = ContactSyncViewModel()
        waitFor("the list") { viewModel.unregisteredContacts.value.isNotEmpty() }
        assertEquals(listOf(Participant("bob", "Bob", "+15551234", "+15551234", true)), viewModel.syncedContacts.value)
        assertEquals(listOf(Participant("", "Zed", "+15550000", "+15550000", false)), viewModel.unregisteredContacts.value)
    }

    @Test
    fun aUserIsFoundByPhoneNumber() {
        val viewModel = ContactSyncViewModel()
        val found = java.util.Collections.synchronizedList(mutableListOf<Participant?>())
        viewModel.findUserByNumber("555 1234", "+1") { found += it }
        viewModel.findUserByNumber("5559999", "+1") { found += it }
        waitFor("both answers") { found.size == 2 }
        assertEquals(setOf(Participant("bob", "Bob", phoneNumber = "+15551234"), null), found.toSet())
    }
}
