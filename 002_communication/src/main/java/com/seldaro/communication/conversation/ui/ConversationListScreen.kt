/*
 * Shows the user's conversations as an adaptive grid under a top bar, a count banner and a search
 * field, all driven by ConversationViewModel. It collects the view model's allConversations and
 * searchQuery flows as Compose state and asks for data once on first composition. Search edits go
 * back through changeSearchQuery. Both the add button and the empty-state button open the
 * participant picker with the screen's NavArgs, while tapping a card hands that conversation to
 * onSelect.
 */
package com.seldaro.communication.conversation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.communication.conversation.ui.component.ConversationCard
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.communication.navigation.route.CommunicationNavRoute
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.input.SeldaroSearchBar
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Holds the navigation arguments, which are forwarded unchanged to the participant picker route,
 * and the callback fired with the tapped conversation; by default that callback ignores the
 * selection.
 */
class ConversationListScreen(
    val param: NavArgs,
    val onSelect: (Conversation) -> Unit = { _ -> },
) {

    @Composable
    fun Content() {
        val viewModel = rememberViewModel { ConversationViewModel() }
        // Both flows are read with collectAsState, so each new emission recomposes the parts of
        // this screen that read them.
        val allConversations by viewModel.allConversations.collectAsState()
        val searchQuery by viewModel.searchQuery.collectAsState()

        // A constant key makes this effect launch once when the screen enters composition and not
        // again on recomposition, so retrieve is not repeated on every state change.
        LaunchedEffect(true) {
            viewModel.retrieve()
        }
        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar(
                title = "Chat",

                trailingIcon = {
                    IconButton(onClick = {
                        AppNavigator.shared().navigate(CommunicationNavRoute.selectParticipant, param)
                    }) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            tint = MaterialTheme.colorScheme.onPrimary,
                            contentDescription = ""
                        )
                    }

                }
            )
            /**
             * Showing available conversation
             * */

            Box(
                modifier = Modifier.fillMaxWidth()
                    .padding(
                        horizontal = SeldaroDesignSystem.spacing.lg,
                        vertical = SeldaroDesignSystem.spacing.sm,
                    ).background(
                        color = MaterialTheme.colorScheme.primaryContainer,
                        shape = SeldaroDesignSystem.shapes.medium
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The label reflects the size of the collected list, so a list of 3 gives the
                // label 3 Conversations.
                Text(
                    text = "${allConversations.size} Conversations",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .wrapContentHeight()
                        .fillMaxWidth()
                        .padding(SeldaroDesignSystem.spacing.md),
                )
            }
            // The field shows searchQuery from the view model, so typed text appears once
            // changeSearchQuery leads to a new emission of that flow.
            SeldaroSearchBar(
                value = searchQuery,
                onValueChange = {
                    viewModel.changeSearchQuery(it)
                },
                placeholder = "Search Conversation",
            )

            // The grid takes the height left over in the Column. Adaptive(400.dp) fits as many
            // columns as allow each at least 400dp, so a 900dp wide grid gets 2 columns of 450dp
            // and one under 800dp gets 1.
            LazyVerticalGrid(
                modifier = Modifier.fillMaxWidth().weight(1f),
                columns = GridCells.Adaptive(400.dp),
            ) {
                // Items are keyed by conversation id so item state follows a conversation when the
                // list changes order; Compose lazy layouts reject two items with the same key.
                items(
                    items = allConversations,
                    key = { it.id },
                ) { conversation ->
                    ConversationCard(
                        data = conversation,
                        onClick = { onSelect(conversation) }
                    )
                }
                /**
                 * Start new conversation if no conversation present
                 * */
                item(span = { GridItemSpan(maxCurrentLineSpan) }) {
                    // This full-width trailing item is always in the grid but draws the start
                    // button only when the list is empty, spanning what is left of the current
                    // row.
                    if (allConversations.isEmpty()) {
                        SeldaroButton(text = "Start New Conversation", onClick = {
                            AppNavigator.shared().navigate(CommunicationNavRoute.selectParticipant, param)
                        })
                    }
                }
            }
        }
    }
}
