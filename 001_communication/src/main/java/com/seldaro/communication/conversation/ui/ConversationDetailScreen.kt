package com.seldaro.communication.conversation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.communication.message.viewModel.MessageViewModel
import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.ui.component.chat.ChatBox
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class ConversationDetailScreen(
    private val conversationId: String
) {

    var onAttachmentRequested: (() -> Unit)? = null
    var onMediaSelected: ((String, String, String) -> Unit)? = null

    @Composable
    fun Content() {

        val participant = remember { mutableStateOf(Participant("")) }
        // Keyed on conversationId, so switching conversations yields fresh view models.
        val conversationVm: ConversationViewModel =
            rememberViewModel(conversationId) { ConversationViewModel() }
        val conversations = conversationVm.allConversations.collectAsState()
        val messageVm: MessageViewModel =
            rememberViewModel(conversationId) { MessageViewModel() }
        val messages = messageVm.allMessages.collectAsState()

        val chatInput = remember { mutableStateOf(TextFieldValue("")) }

        // Until retrieve() delivers the list, a placeholder carrying only this id stands in, so
        // the title and participant lookup can run on first composition.
        val conversation = conversations.value.firstOrNull { it.id == conversationId }
            ?: Conversation().apply { id = conversationId }

        LaunchedEffect(conversationId) {
            // Set inside the effect, so the callback stays null until the first composition;
            // arguments arrive as (base64, fileName, type) and are reordered for sendMedia.
            onMediaSelected = { base64, fileName, type ->
                messageVm.sendMedia(
                    conversationId,
                    type,
                    base64,
                    fileName,
                    SeldaroCommunication.shared().config.businessId,
                ) {  }
            }
            conversationVm.retrieve()
        }

        // Keyed on participants as well, so the lookup reruns once the real conversation replaces
        // the placeholder or its members change.
        LaunchedEffect(conversationId,conversation.participants) {
            loadParticipant(conversation, messageVm, this@ConversationDetailScreen, participant)
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only isGroup == 1 counts as a group; blank names fall back to fixed labels.
            SeldaroTopBar(
                title = if (conversation.isGroup == 1) conversation.groupName.ifBlank { "Group Chat" } else participant.value.displayName.ifBlank { "Chat" },
                onBack = { AppNavigator.shared().navigateBackSafe() },
            )

            if (messages.value.isEmpty()) {
                // Both branches take weight(1f), which keeps ChatBox pinned to the bottom.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(SeldaroDesignSystem.spacing.xxxl),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No messages yet. Say hello!",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // Keying by id keeps item state across list updates; Compose rejects duplicate
                    // keys, so ids must be unique.
                    items(messages.value, key = { it.id }) { message ->
                        MessageItem(message)
                    }
                }
            }

            ChatBox(
                onSend = { text ->
                    val trimmed = text.trim()
                    if (trimmed.isNotEmpty()) {
                        // The input is cleared only when a message comes back, so a failed send
                        // keeps the typed text.
                        messageVm.create(conversationId, trimmed) { message ->
                            if (message != null) chatInput.value = TextFieldValue("")
                        }
                    }
                },
                value = chatInput.value,
                onValueChange = { chatInput.value = it },
                onAttachmentClick = onAttachmentRequested
            )
        }
    }
}
