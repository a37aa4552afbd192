package com.seldaro.communication.message.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.message.ui.component.MessageCard
import com.seldaro.communication.message.viewModel.MessageViewModel
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.ui.component.chat.ChatBox
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.theme.SeldaroDesignSystem

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The message pane of [conversation]; [onAttachmentClick], when given, shows the input's attachment button. */
class MessageScreen(val conversation: Conversation, private val onAttachmentClick: (() -> Unit)? = null) {

    /** Reads a string field out of a socket payload (JSON string) by key. */
    private fun field(payload: String?, key: String): String? = try {
        payload?.let {
            messageLenientJson.parseToJsonElement(it).jsonObject[key]?.jsonPrimitive?.content
        }
    } catch (_: Exception) { null }

    @Composable
    fun Content() {
        val userId = remember { AuthHandler.shared().userId }
        var sender by remember { mutableStateOf(Participant("")) }
        val isGroup = conversation.isGroup == 1
        // senderId → display name, resolved once per conversation
        var senderNames by remember(conversation.id) { mutableStateOf<Map<String, String>>(emptyMap()) }

        val viewModel = rememberViewModel(conversation.id) { MessageViewModel() }
        val allMessages = viewModel.allMessages.collectAsState()
        // Like the state below, input is keyed on conversation.id, so a draft stays with its conversation.
        var input by remember(conversation.id) { mutableStateOf(TextFieldValue("")) }
        var sending by remember(conversation.id) { mutableStateOf(false) }
        val listState = rememberLazyListState()
        var peerTyping by remember(conversation.id) { mutableStateOf(false) }
        var stopTypingTick by remember(conversation.id) { mutableStateOf(0) }
        var typingName by remember(conversation.id) { mutableStateOf("") }

        // participants is "id1,id2,..." — resolve each through the config provider, again once they are known
        LaunchedEffect(conversation.id, conversation.participants) {
            val provider = SeldaroCommunication.shared().config.participantProvider
            val names = mutableMapOf<String, String>()
            // For "a, ,b " this yields ["a", "b"]; blank segments are dropped.
            conversation.participants.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { id ->
                    val resolved = provider?.resolve(id) ?: return@forEach
                    if (resolved.displayName.isNotBlank()) names[id] = resolved.displayName
                    // The sender ends up as the last resolved participant other than the current
                    // user. The typing label uses this name when the payload's userId has none.
                    if (id != userId) sender = resolved
                }
            // The map is published once after the loop, and messages are retrieved only after
            // names are known.
            senderNames = names
            viewModel.retrieve(conversation.id)
        }

        // A message newer than the one shown at the bottom comes into view; the list would otherwise keep
        // the shown one in place and leave the new one below it. Older pages leave the position alone.
        val newestId = allMessages.value.firstOrNull()?.id
        LaunchedEffect(newestId) {
            if (listState.firstVisibleItemIndex <= 1) listState.scrollToItem(0)
        }

        // Load older pages when the user scrolls near the top.
        LaunchedEffect(conversation.id) {
            snapshotFlow {
                val info = listState.layoutInfo
                // With reverseLayout the newest item is index 0 at the bottom, so a high
                // last-visible index means the view is near the oldest message at the top. For
                // example, with 50 items, index 47 or more triggers a load.
                val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: 0
                Pair(lastVisible, info.totalItemsCount)
            }
                .distinctUntilChanged()
                .collect { (lastVisible, total) ->
                    if (total > 0 && lastVisible >= total - 3) {
                        viewModel.loadOlder(conversation.id)
                    }
                }
        }

        // Realtime socket events for this conversation.
        DisposableEffect(conversation.id) {
            val socket = CommunicationSocket.shared()
            // The handlers are held in vals so onDispose passes the same instances to off().
            val onNew: (String?) -> Unit = { viewModel.onNewMessageReceived(conversation.id) }
            val onRead: (String?) -> Unit = { viewModel.retrieve(conversation.id) }
            val onTyping: (String?) -> Unit = { payload ->
                if (field(payload, "conversationId") == conversation.id &&
                    field(payload, "userId") != userId
                ) {
                    typingName = senderNames[field(payload, "userId")] ?: sender.displayName
                    peerTyping = true
                    stopTypingTick++  // restart the auto-hide window
                }
            }
            val onTypingStopped: (String?) -> Unit = { payload ->
                if (field(payload, "conversationId") == conversation.id) peerTyping = false
            }
            socket.apply {
                on("NEW_MESSAGE", onNew)
                on("MESSAGE_READ", onRead)
                on("TYPING", onTyping)
                on("TYPING_STOPPED", onTypingStopped)
            }
            onDispose {
                socket.apply {
                    off("NEW_MESSAGE", onNew)
                    off("MESSAGE_READ", onRead)
                    off("TYPING", onTyping)
                    off("TYPING_STOPPED", onTypingStopped)
                }
                // Leaving the conversation: make sure we don't look "typing" elsewhere.
                CommunicationSocket.shared().emitTyping(conversation.id, false)
            }
        }

        // Auto-hide the peer indicator if no fresh TYPING arrives in ~3.5s.
        LaunchedEffect(stopTypingTick) {
            if (peerTyping) {
                delay(3500)
                peerTyping = false
            }
        }

        Column(modifier = Modifier.fillMaxSize()) {
            if (allMessages.value.isEmpty()) {
                // Empty-conversation placeholder.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(SeldaroDesignSystem.spacing.xxxl),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "No messages yet. Say hello!",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    state = listState,
                    reverseLayout = true,
                ) {
                    // Message ids must be unique within the list; Compose rejects duplicate keys.
                    itemsIndexed(allMessages.value, key = { _, m -> m.id }) { index, message ->
                        // list is newest-first; hide the sender name when the newer
                        // message below is from the same sender.
                        val newer = allMessages.value.getOrNull(index - 1)
                        val showSender = newer == null || newer.userId != message.userId
                        MessageCard(
                            message = message,
                            isOwn = message.userId == userId,
                            senderName = senderNames[message.userId],
                            showSender = showSender,
                            isGroup = isGroup,
                            onClick = {},
                        )
                    }
                }
            }

            if (peerTyping) {
                Text(
                    text = "${typingName.ifBlank { "Someone" }} is typing…",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = SeldaroDesignSystem.spacing.lg,
                            vertical = SeldaroDesignSystem.spacing.xs,
                        ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            ChatBox(
                onSend = { text ->
                    val msg = text.trim()
                    if (msg.isNotEmpty() && !sending) {
                        sending = true
                        input = TextFieldValue("")
                        // Sending ends the typing state even though the field change below is not
                        // emitted.
                        CommunicationSocket.shared().emitTyping(conversation.id, false)
                        viewModel.create(conversation.id, msg) { sending = false }
                    }
                },
                value = input,
                onValueChange = { v ->
                    input = v
                    // Gate on the host flag: when off, emit nothing at all.
                    if (SeldaroCommunication.shared().config.enableTypingIndicators) {
                        // Emits on every change; clearing the field emits false.
                        CommunicationSocket.shared().emitTyping(conversation.id, v.text.isNotEmpty())
                    }
                },
                modifier = Modifier.wrapContentSize(),
                onAttachmentClick = onAttachmentClick,
            )
        }
    }
}

private val messageLenientJson = Json { ignoreUnknownKeys = true }
