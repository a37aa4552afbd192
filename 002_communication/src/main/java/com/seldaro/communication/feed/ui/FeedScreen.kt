package com.seldaro.communication.feed.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.feed.ui.component.ChannelFilterChips
import com.seldaro.communication.feed.ui.component.FeedPostCard
import com.seldaro.communication.feed.viewModel.FeedViewModel
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class FeedScreen(val param: NavArgs = NavArgs()) {

    @Composable
    fun Content() {
        val viewModel = rememberViewModel { FeedViewModel() }
        val allPosts by viewModel.allPosts.collectAsState()
        val channels by viewModel.channels.collectAsState()
        val selectedChannel by viewModel.selectedChannelIndex.collectAsState()
        val currentUserId = AuthHandler.shared().userId

        // The constant key runs the retrieval once per entry into composition; recompositions do
        // not refetch.
        LaunchedEffect(true) {
            viewModel.retrieve()
        }

        // Index 0 stands for all channels, so no filtering is applied.
        val filteredPosts = if (selectedChannel == 0) {
            allPosts
        } else {
            // An index past the end of channels falls back to an empty name instead of throwing.
            val channelName = channels.getOrNull(selectedChannel) ?: ""
            allPosts.filter { it.channel == channelName }
        }

        Scaffold(
            floatingActionButton = {
                FloatingActionButton(
                    onClick = { AppNavigator.shared().navigate("friendly/feed/create", param) },
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus),
                    shape = CircleShape,
                    containerColor = MaterialTheme.colorScheme.primary,
                ) {
                }
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SeldaroTopBar("Feed")
                ChannelFilterChips(
                    channels = channels,
                    selectedIndex = selectedChannel,
                    onChannelSelected = { viewModel.selectChannel(it) }
                )

                // The weight gives the list the height left under the top bar and chips, since a
                // LazyColumn needs a bounded height to scroll.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // Keys must be unique within filteredPosts, because LazyColumn throws on
                    // duplicate keys; keying by id keeps each card's state with its post when the
                    // channel filter changes.
                    items(filteredPosts, key = { it.id }) { post ->
                        FeedPostCard(
                            post = post,
                            currentUserId = currentUserId,
                            onLike = { viewModel.likePost(it) },
                            onComment = { },
                            onShare = { },
                        )
                        // This separator follows every card, including the last one.
                        Spacer(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(SeldaroDesignSystem.spacing.sm)
                                .background(MaterialTheme.colorScheme.surfaceContainerLow),
                        )
                    }
                    // The placeholder item is added only when the current filter leaves nothing to
                    // show.
                    if (filteredPosts.isEmpty()) {
                        item {
                            // Empty state placeholder
                        }
                    }
                }
            }
        }
    }
}
