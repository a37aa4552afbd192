/*
 * Renders one conversation's call screen from the CallViewModel's call list, active call and
 * error, each collected as Compose state. The screen loads calls when it first appears, and both
 * the list and the active call are narrowed to this conversation. Ringing goes through
 * viewModel.startCall, and only a non-null result navigates into the call. Join reuses the same
 * navigation for an existing call, and End hands the call back to the view model.
 */
package com.seldaro.communication.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.communication.call.ui.component.CallCard
import com.seldaro.communication.call.viewModel.CallViewModel
import com.seldaro.communication.navigation.route.CommunicationNavRoute
import com.seldaro.core.feature.chat.call.model.Call
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The calls of a conversation: voice and video call buttons that ring its other members and open the in-call
 * screen, the ringing or ongoing call with Join and End, and the conversation's call history.
 */
class CallScreen(private val conversationId: String) {

    @Composable
    fun Content() {
        val viewModel = rememberViewModel(conversationId) { CallViewModel() }
        val allCalls by viewModel.allCalls.collectAsState()
        val activeCall by viewModel.activeCall.collectAsState()
        val error by viewModel.error.collectAsState()
        val spacing = SeldaroDesignSystem.spacing

        // LaunchedEffect keyed on conversationId runs retrieve on first composition and again only
        // when the id changes, not on every recomposition.
        LaunchedEffect(conversationId) { viewModel.retrieve() }

        // The call's id is the room; the in-call route reads it as its conversationId argument.
        val joinRoom: (Call) -> Unit = { AppNavigator.shared().navigate(CommunicationNavRoute.inCall, NavArgs(conversationId = it.id)) }
        // The type string goes to startCall as is. If the callback gets null, nothing navigates
        // and the user stays on this screen.
        val ring: (String) -> Unit = { type -> viewModel.startCall(conversationId, type) { call -> call?.let(joinRoom) } }
        // allCalls can include other conversations' calls. This filter is redone on each
        // recomposition and keeps only the calls of this one.
        val calls = allCalls.filter { it.conversationId == conversationId }
        // An active call that belongs to another conversation yields null here, so no Join or End
        // row is shown for it.
        val current = activeCall?.takeIf { it.conversationId == conversationId }

        Column(Modifier.fillMaxSize().background(SeldaroDesignSystem.colorScheme.surface)) {
            SeldaroTopBar("Calls", onBack = { AppNavigator.shared().navigateBackSafe() })
            Row(Modifier.fillMaxWidth().padding(spacing.lg), horizontalArrangement = Arrangement.spacedBy(spacing.md)) {
                Button(onClick = { ring("AUDIO") }) {
                    Icon(Icons.Filled.Call, contentDescription = null)
                    Text("Voice call", Modifier.padding(start = spacing.sm))
                }
                Button(onClick = { ring("VIDEO") }) {
                    Icon(Icons.Filled.Videocam, contentDescription = null)
                    Text("Video call", Modifier.padding(start = spacing.sm))
                }
            }
            current?.let { call ->
                Row(Modifier.fillMaxWidth().padding(horizontal = spacing.lg), verticalAlignment = Alignment.CenterVertically) {
                    Text("${call.callType} call · ${call.status}", Modifier.weight(1f))
                    // Join navigates the same way as a successful ring, so both lead to the same
                    // room for a given call.
                    TextButton(onClick = { joinRoom(call) }) { Text("Join") }
                    TextButton(onClick = { viewModel.endCall(call) }) { Text("End call") }
                }
            }
            // Any non-null error from the view model is shown above the call history until the
            // view model clears it.
            error?.let { Text(it, Modifier.padding(horizontal = spacing.lg), color = SeldaroDesignSystem.colorScheme.error) }
            // The empty message depends on the filtered list, so it appears even when other
            // conversations have calls.
            if (calls.isEmpty()) {
                Text("No calls yet", Modifier.padding(spacing.lg), color = SeldaroDesignSystem.colorScheme.onSurfaceVariant)
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Ids must be unique within the filtered list, because LazyColumn rejects
                // duplicate keys. Keying by id also keeps each card's state attached to its call
                // when the list changes.
                items(calls, key = { it.id }) { CallCard(it) }
            }
        }
    }
}
