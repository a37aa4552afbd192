package com.seldaro.communication.conversation.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.communication.message.ui.MessageScreen
import com.seldaro.communication.message.viewModel.MessageViewModel
import com.seldaro.communication.navigation.route.CommunicationNavRoute
import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator

/**
 * Conversation detail screen — renders messages and the chat input.
 *
 * - Top bar with back button
 * - The conversation's [MessageScreen]: messages, typing and the chat input
 * - Media chosen by the host app is delivered through [onMediaSelected]
 *   and sent via [MessageViewModel.sendMedia]
 */
class ConversationDetailScreen(
    private val conversationId: String
) {

    var onAttachmentRequested: (() -> Unit)? = null

    var onMediaSelected: ((String, String, String) -> Unit)? = null

    @Composable
    fun Content() {
        // Participant shown in the top bar title for direct chats.
        var resolvedTitleParticipant by remember { mutableStateOf(Participant("")) }

        // Keyed by conversationId, so each conversation gets its own view model rather than
        // reusing another's state.
        val conversationViewModel: ConversationViewModel = rememberViewModel(conversationId) {
            ConversationViewModel()
        }
        val conversations = conversationViewModel.allConversations.collectAsState()
        val messageViewModel: MessageViewModel = rememberViewModel(conversationId) {
            MessageViewModel()
        }

        // Find the current conversation from the loaded list, or fall back to an empty one.
        val conversation = conversations.value.firstOrNull { it.id == conversationId }
            ?: Conversation().apply { id = conversationId }

        // Install the media handler and load conversations.
        LaunchedEffect(conversationId) {
            // Installed from an effect, so this stays null until the first composition runs it. It
            // is reinstalled whenever conversationId changes. Arguments arrive as (base64 data,
            // file name, content type).
            onMediaSelected = { fileBase64, fileName, contentType ->
                val businessId =
                    SeldaroCommunication.shared().config.businessId
                messageViewModel.sendMedia(
                    conversationId = conversationId,
                    contentType    = contentType,
                    fileBase64     = fileBase64,
                    fileName       = fileName,
                    businessId     = businessId,
                    callBack       = {},
                )
            }
            // Until this load finishes, conversation is the fallback with only id set.
            conversationViewModel.retrieve()
        }

        // Resolve the participant for the title.
        LaunchedEffect(conversationId, conversation.participants) {
            // Also keyed on participants. Once the conversation list loads and replaces the
            // fallback, this reruns, re-resolving the title.
            // The first participant other than the signed-in user, resolved through the configured
            // provider; without one (or without a hit) the placeholder Participant("") stays.
            val peerId = conversation.participants.split(",").map { it.trim() }
                .firstOrNull { it.isNotEmpty() && it != AuthHandler.shared().userId }
            resolvedTitleParticipant = peerId?.let { SeldaroCommunication.shared().config.participantProvider?.resolve(it) }
                ?: Participant("")
        }

        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar(
                title  = if (conversation.isGroup == 1)
                    conversation.groupName.ifBlank { "Group Chat" }
                else
                    resolvedTitleParticipant.displayName.ifBlank { "Chat" },
                onBack = { AppNavigator.shared().navigateBackSafe() },
                trailingIcon = {
                    IconButton(onClick = { AppNavigator.shared().navigate(CommunicationNavRoute.calls, NavArgs(conversationId = conversationId)) }) {
                        Icon(Icons.Filled.Call, contentDescription = "Calls")
                    }
                },
            )

            // The conversation's messages and input below the top bar.
            Box(Modifier.fillMaxWidth().weight(1f)) { MessageScreen(conversation, onAttachmentRequested).Content() }
        }
    }
}
