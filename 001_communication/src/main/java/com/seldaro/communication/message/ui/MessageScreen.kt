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
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Drives a single conversation: the message list, the peer typing indicator and the chat box.
 * Participants are resolved through the configured `ParticipantProvider`, each one independently,
 * so a group chat shows every member's name.
 */
class MessageScreen(val conversation: Conversation) {

    /**
     * Yields null for a null payload, malformed JSON, a non-object root, a missing key or a
     * non-primitive value, so socket handlers never throw on bad frames.
     */
    private fun field(payload: String?, key: String): String? = try {
        payload?.let { messageLenientJson.parseToJsonElement(it).jsonObject[key]?.jsonPrimitive?.content }
    } catch (e: Exception) {
        null
    }

    @Composable
    fun Content() {
        val me = remember { AuthHandler.shared().userId }
        // Stays this placeholder if no id other than me resolves; the indicator then falls back to
        // "Someone".
        var peer by remember { mutableStateOf(Participant("")) }     // the other participant
        val isGroup = conversation.isGroup == 1
        var groupMembers by remember(conversation.id) { mutableStateOf<Map<String, String>>(emptyMap()) } // id → name
        val messageViewModel = rememberViewModel(conversation.id) { MessageViewModel() }
        val messages by messageViewModel.allMessages.collectAsState()
        var input by remember { mutableStateOf(TextFieldValue("")) }
        var sending by remember(conversation.id) { mutableStateOf(false) }
        val listState = rememberLazyListState()

        // Live peer typing. Expires on a quiet timeout so a dropped
        // TYPING_STOPPED can't leave the indicator stuck on.
        var peerTyping by remember(conversation.id) { mutableStateOf(false) }
        // Counter whose only job is to restart the quiet-timeout effect on every TYPING event.
        var typingBeat by remember(conversation.id) { mutableStateOf(0) }
        var typingPeer by remember(conversation.id) { mutableStateOf("") }

        LaunchedEffect(conversation.id) {
            val provider = SeldaroCommunication.shared().config.participantProvider
            // Blank and padded entries are dropped: " a, ,b" gives [a, b]; an empty string gives
            // no ids.
            val ids = conversation.participants.split(",").map(String::trim).filter { it.isNotEmpty() }
            val names = buildMap {
                ids.forEach { id ->
                    provider?.resolve(id)?.let { resolved ->
                        if (resolved.displayName.isNotBlank()) put(id, resolved.displayName)
                        // In a group, peer ends up as the last resolved id other than me, in list
                        // order.
                        if (id != me) peer = resolved
                    }
                }
            }
            groupMembers = names
            // History is requested only after every participant has been resolved.
            messageViewModel.retrieve(conversation.id)
        }

        // Jump to the last row once the history lands, and again whenever the list grows
        // while the user is still near the bottom.
        LaunchedEffect(conversation.id) {
            messageViewModel.allMessages
                .map { it.size }
                .distinctUntilChanged()
                .collect { count ->
                    if (count == 0) return@collect
                    // -1 means nothing is laid out yet (first load), which always scrolls.
                    val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                    // Within one row of the end counts as the bottom: with 20 rows and index 18
                    // visible, 18 >= 18 holds and the list jumps to 19.
                    val wasAtBottom = last >= listState.layoutInfo.totalItemsCount - 2
                    if (last == -1 || wasAtBottom) listState.scrollToItem(count - 1)
                }
        }

        DisposableEffect(conversation.id) {
            val socket = CommunicationSocket.shared()
            // Reads peer through its state at event time, so a name resolved after registration is
            // still used.
            val handler: (String) -> Unit = { json ->
                if (
                    field(json, "conversationId") == conversation.id &&
                    field(json, "userId") != me
                ) {
                    typingPeer = peer.displayName
                    peerTyping = true
                    typingBeat++
                }
            }
            // No userId check here, so any TYPING_STOPPED for this conversation clears the
            // indicator.
            val stopHandler: (String) -> Unit = { json ->
                if (field(json, "conversationId") == conversation.id) peerTyping = false
            }
            socket.on("TYPING", handler)
            socket.on("TYPING_STOPPED", stopHandler)
            // Handlers are removed by the same lambda instances that were registered.
            onDispose {
                socket.off("TYPING", handler)
                socket.off("TYPING_STOPPED", stopHandler)
                // Leaving the screen sends a stop so peers are not left seeing this user typing.
                CommunicationSocket.shared().emitTyping(conversation.id, false)
            }
        }

        // Each bump of typingBeat cancels the previous delay, so the indicator clears 5 s after
        // the last TYPING event, not the first.
        LaunchedEffect(typingBeat) {
            delay(5000)
            peerTyping = false
        }

        Column(modifier = Modifier.fillMaxSize()) {
            if (messages.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1F)
                        .padding(SeldaroDesignSystem.spacing.xxxl),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "No messages yet. Say hello!",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // Only show the sender on the first bubble of a consecutive run.
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1F), state = listState) {
                    // Keys must be unique message ids; a duplicate id makes LazyColumn throw.
                    itemsIndexed(messages, key = { _, message -> message.id }) { index, message ->
                        val newerNeighbour = messages.getOrNull(index - 1) // list is newest-first
                        // Index 0 has no newer neighbour, so it always shows its sender.
                        val isFirstInRun = newerNeighbour == null || newerNeighbour.userId != message.userId
                        MessageCard(
                            message = message,
                            isFromMe = message.userId == me,
                            senderName = groupMembers[message.userId],
                            showSender = isFirstInRun,
                            isGroup = isGroup,
                            onMessageAction = {}
                        )
                    }
                }
            }
            if (peerTyping) {
                Text(
                    text = "${typingPeer.ifBlank { "Someone" }} is typing…",
                    modifier = Modifier.fillMaxWidth().padding(
                        horizontal = SeldaroDesignSystem.spacing.lg,
                        vertical = SeldaroDesignSystem.spacing.xs
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            ChatBox(
                onSend = { text ->
                    val clean = text.trim()
                    if (clean.isNotEmpty() && !sending) {
                        // Blocks repeat sends until create reports back through the callback.
                        sending = true
                        input = TextFieldValue("")
                        // Clearing input here bypasses onValueChange, so the stop signal is sent
                        // directly.
                        CommunicationSocket.shared().emitTyping(conversation.id, false)
                        messageViewModel.create(conversation.id, clean) { sending = false }
                    }
                },
                value = input,
                onValueChange = {
                    input = it
                    if (SeldaroCommunication.shared().config.enableTypingIndicators) {
                        // Sent on every keystroke while the flag is on; the stop signals in onSend
                        // and onDispose ignore the flag.
                        CommunicationSocket.shared().emitTyping(conversation.id, it.text.isNotEmpty())
                    }
                },
                modifier = Modifier.wrapContentSize()
            )
        }
    }
}

private val messageLenientJson = Json { ignoreUnknownKeys = true }
