/*
 * Tests contact sync against a test backend. A contact typed into the create screen is saved and,
 * once its number matches a registered user, promoted to a synced contact, while blank required
 * fields save nothing. A sync splits numbers into registered and unregistered, and a lookup by
 * number finds a user or nothing.
 */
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
import com.seldaro.communication.contact.network.ContactEntry
import com.seldaro.communication.contact.network.ContactSyncNetwork
import com.seldaro.communication.contact.network.ContactSyncRequest
import com.seldaro.communication.contact.ui.CreateContactScreen
import com.seldaro.communication.contact.viewModel.ContactSyncViewModel
import com.seldaro.communication.participant.model.Participant
import com.seldaro.testing.TestBackend
import com.seldaro.testing.bob
import com.seldaro.testing.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class ContactSyncTest {
    // A user of its own per test: the contact cache on disk is kept per user.
    private val me = "amy${System.nanoTime()}"

    /**
     * Registered users are this test's user and bob; bob's number is the one the tests match.
     */
    @get:Rule(order = 0) val backend = TestBackend(me, bob)
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * A getter, so each read goes through the handler's current repository.
     */
    private val repository get() = ContactSyncHandler.shared().getRepository()

    @Test
    fun aContactCreatedByHandIsSavedAndPromotedWhenItsNumberIsRegistered() {
        compose.setContent { CreateContactScreen().Content() }
        // hasSetTextAction picks the editable field, not just any text labelled First Name.
        compose.onNode(hasSetTextAction() and hasText("First Name *")).performTextInput("Bobby")
        compose.onNodeWithTag("phone").performTextInput("5551234")
        compose.onNodeWithText("Save").performScrollTo().performClick()

        waitFor("promotion") { repository.syncedContacts.value.any { it.userId == "bob" } }
        // The number typed as 5551234 comes back as +15551234, with bob's id and the name typed by
        // hand; it is the only synced contact.
        assertEquals(Participant("bob", "Bobby", "+15551234", "+15551234", true), repository.syncedContacts.value.single())
        assertTrue(repository.unregisteredContacts.value.isEmpty())
    }

    @Test
    fun theCreateScreenSavesNothingWithABlankFirstNameOrPhoneNumber() {
        compose.setContent { CreateContactScreen().Content() }
        val firstName = compose.onNode(hasSetTextAction() and hasText("First Name *"))
        // Whitespace alone counts as a blank first name.
        firstName.performTextInput("   ")
        compose.onNodeWithTag("phone").performTextInput("5550000")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.onNodeWithText("Please fill in all required fields (*)").assertExists()

        firstName.performTextReplacement("Zed")
        // Now the name is set and the phone is blank.
        compose.onNodeWithTag("phone").performTextReplacement("")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.onNodeWithText("Please fill in all required fields (*)").assertExists()
        assertTrue(repository.unregisteredContacts.value.isEmpty())
    }

    @Test
    fun syncedContactsLoadSplitIntoRegisteredAndUnregistered() {
        val sync = runBlocking {
            // Two entries with country code +1: one matching bob, one that no user has.
            ContactSyncNetwork.shared().syncContactsAsync(
                ContactSyncRequest(me, listOf(ContactEntry("Bob", "5551234", "+1"), ContactEntry("Zed", "5550000", "+1")))
            ).getOrThrow()
        }
        assertEquals(listOf("bob"), sync.payload.map { it.userId })
        assertEquals(listOf("Zed"), sync.unregistered.map { it.name })

        // A new view model loads the split lists; the wait is on the unregistered list.
        val viewModel = ContactSyncViewModel()
        waitFor("the list") { viewModel.unregisteredContacts.value.isNotEmpty() }
        assertEquals(listOf(Participant("bob", "Bob", "+15551234", "+15551234", true)), viewModel.syncedContacts.value)
        // An unregistered contact has an empty user id and false as its last field.
        assertEquals(listOf(Participant("", "Zed", "+15550000", "+15550000", false)), viewModel.unregisteredContacts.value)
    }

    @Test
    fun aUserIsFoundByPhoneNumber() {
        val viewModel = ContactSyncViewModel()
        // Synchronized: the callbacks may come from threads other than the test's.
        val found = java.util.Collections.synchronizedList(mutableListOf<Participant?>())
        // A space inside the number still finds bob; 5559999 finds nobody, which is reported as
        // null.
        viewModel.findUserByNumber("555 1234", "+1") { found += it }
        viewModel.findUserByNumber("5559999", "+1") { found += it }
        waitFor("both answers") { found.size == 2 }
        // Compared as a set, since the two answers can arrive in either order.
        assertEquals(setOf(Participant("bob", "Bob", phoneNumber = "+15551234"), null), found.toSet())
    }
}
