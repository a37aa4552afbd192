package com.seldaro.communication.navigation.graph

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import com.seldaro.communication.call.ui.CallScreen
import com.seldaro.communication.call.ui.InCallScreen
import com.seldaro.communication.call.ui.IncomingCallScreen
import com.seldaro.communication.contact.ui.CreateContactScreen
import com.seldaro.communication.conversation.ui.ConversationDetailScreen
import com.seldaro.communication.conversation.ui.ConversationListScreen
import com.seldaro.communication.message.model.MessageContentType
import com.seldaro.communication.navigation.route.CommunicationNavRoute
import com.seldaro.communication.participant.ui.ParticipantPickerScreen
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.navigation.navigator.AppNavigator
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Files
import java.util.Base64

/**
 * Declares all conversation & call screens in the **chat** NavHost.
 *
 * ───────────────────────────────────────────────────────────────────────────
 *  SUB-GRAPH PATH STRUCTURE
 * ───────────────────────────────────────────────────────────────────────────
 *
 *  chat/                                                      ← root
 *  │
 *  │   CONVERSATIONS
 *  ├─  chat/conversations/                                    ← conversation list
 *  ├─  chat/conversations/details/                            ← conversation detail
 *  ├─  chat/conversations/participants/                       ← participant picker
 *  └─  chat/conversations/create-contact/                     ← create contact
 *
 *  │   CALLS
 *  ├─  chat/calls/                                            ← call screen
 *  ├─  chat/in-call/                                          ← active call
 *  ├─  chat/incoming-call/                                    ← incoming call
 *  └─  chat/contacts/                                         ← contact picker
 */
internal class CommunicationNavGraph {

    /** Opens the detail of [conversation], keeping the other arguments of the list. */
    private fun openConversation(args: NavArgs, conversation: Conversation) =
        AppNavigator.shared().navigate(CommunicationNavRoute.conversationDetails, args.copy(conversationId = conversation.id))

    /** Asks for a file with the desktop's chooser and hands it to [screen] as (base64, file name, message content type). */
    private fun chooseAttachment(screen: ConversationDetailScreen) {
        val file = FileDialog(null as Frame?, "Choose a photo or file").apply { isVisible = true }.files.firstOrNull() ?: return
        val type = when (Files.probeContentType(file.toPath()).orEmpty().substringBefore('/')) {
            "image" -> MessageContentType.IMAGE
            "video" -> MessageContentType.VIDEO
            "audio" -> MessageContentType.AUDIO
            else -> MessageContentType.FILE
        }
        screen.onMediaSelected?.invoke(Base64.getEncoder().encodeToString(file.readBytes()), file.name, type)
    }

    /**
     * The start route must match one of the routes declared below, or the graph has no valid start
     * destination.
     */
    fun navGraph(
        controller: NavHostController,
        start     : String = CommunicationNavRoute.root,
        hostRoutes: NavGraphBuilder.() -> Unit = {}
    ) = controller.createGraph(start) {

        // ── 1. Top-level bottom-nav tab entry (chat/) ─────────────────────────
        //    Shows the conversation list.
        composable(CommunicationNavRoute.root) {
            // Arguments come from the navigator's latest stored value, not from this route, which
            // has no placeholders. They must be set before navigating here, or this screen gets
            // whatever the previous navigation left. Each route remembers them while its entry is
            // shown, so a screen that is leaving keeps its own.
            val args = remember { AppNavigator.shared().latestArgs.value }
            ConversationListScreen(args, onSelect = { openConversation(args, it) }).Content()
        }

        // ── 2. Conversations sub-tab (chat/conversations/) ────────────────────
        composable(CommunicationNavRoute.conversations) {
            val args = remember { AppNavigator.shared().latestArgs.value }
            // Same screen as chat/, but under its own route, so each gets a separate back stack
            // entry.
            ConversationListScreen(args, onSelect = { openConversation(args, it) }).Content()
        }

        // ── 3. Conversation detail (chat/conversations/details/) ──────────────
        composable(CommunicationNavRoute.conversationDetails) {
            val args = remember { AppNavigator.shared().latestArgs.value }
            // Only conversationId is used. The rest of the shared arguments are ignored here. The program
            // is the host that picks a file for the attachment button.
            val screen = remember { ConversationDetailScreen(args.conversationId) }
            screen.onAttachmentRequested = { chooseAttachment(screen) }
            screen.Content()
        }

        // ── 4. Participant picker (chat/conversations/participants/) ──────────
        composable(CommunicationNavRoute.selectParticipant) {
            val args = remember { AppNavigator.shared().latestArgs.value }
            ParticipantPickerScreen(args).Content()
        }

        // ── 5. Create new contact (chat/conversations/create-contact/) ────────
        composable(CommunicationNavRoute.createContact) {
            // Reads no navigator arguments, so stale arguments cannot affect this screen.
            CreateContactScreen().Content()
        }

        // ── 6. Call sub-tab (chat/calls/) ─────────────────────────────────────
        composable(CommunicationNavRoute.calls) {
            val args = remember { AppNavigator.shared().latestArgs.value }
            // The call screens (here and below) depend on conversationId being set before
            // navigation.
            CallScreen(args.conversationId).Content()
        }

        // ── 7. Full-screen active call (chat/in-call/) ────────────────────────
        composable(CommunicationNavRoute.inCall) {
            val args = remember { AppNavigator.shared().latestArgs.value }
            InCallScreen(args.conversationId).Content()
        }

        // ── 8. Incoming call full-screen (chat/incoming-call/) ────────────────
        composable(CommunicationNavRoute.incomingCall) {
            val args = remember { AppNavigator.shared().latestArgs.value }
            IncomingCallScreen(args.conversationId).Content()
        }

        // ── 9. Contact picker (chat/contacts/) ────────────────────────────────
        composable(CommunicationNavRoute.contacts) {
            val args = remember { AppNavigator.shared().latestArgs.value }
            // Reuses the participant picker, with "Contacts" as its second argument.
            ParticipantPickerScreen(args, "Contacts").Content()
        }

        // ── 10. The host program's own routes, in the same graph ──────────────
        hostRoutes()
    }
}
