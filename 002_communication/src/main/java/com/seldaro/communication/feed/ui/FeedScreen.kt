/*
 * Renders a social feed. The screen collects the view model's posts, channels, selection and
 * comments as Compose state, and filters the posts by the chosen channel chip. It shows them in a
 * lazy list of cards, with a floating button that opens post creation. A card's comment or
 * overflow action selects that post and loads its comments. While a post is selected, a dialog
 * shows those comments and a comment field, plus edit and delete for the user's own post. Closing
 * the dialog clears the selection, which removes it.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.seldaro.core.feature.feed.model.FeedComment
import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.ui.component.input.SeldaroTextField
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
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
import com.seldaro.communication.seldaro.navigation.route.SeldaroAppNavRoute
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * param is not read for layout; it is passed on unchanged when navigating to the create-post
 * route.
 */
class FeedScreen(val param: NavArgs = NavArgs()) {

    @Composable
    fun Content() {
        // All UI state below comes from this view model's flows, so an emission from any of them
        // recomposes the screen.
        val viewModel = rememberViewModel { FeedViewModel() }
        val allPosts by viewModel.allPosts.collectAsState()
        val channels by viewModel.channels.collectAsState()
        val selectedChannel by viewModel.selectedChannelIndex.collectAsState()
        val selectedPost by viewModel.selectedPost.collectAsState()
        val comments by viewModel.comments.collectAsState()
        // Used both by each card and by the ownership check that decides whether the panel offers
        // edit and delete.
        val currentUserId = AuthHandler.shared().userId

        // The constant key makes retrieve run once when Content enters composition, not on every
        // recomposition.
        LaunchedEffect(true) {
            viewModel.retrieve()
        }

        // Index 0 shows every post unfiltered. Any other index picks that channel's name and keeps
        // only posts whose channel matches it exactly. For example, with channels [A, B, C] and
        // index 2, only posts in channel C remain. An index past the end falls back to an empty
        // name.
        val filteredPosts = if (selectedChannel == 0) {
            allPosts
        } else {
            val channelName = channels.getOrNull(selectedChannel) ?: ""
            allPosts.filter { it.channel == channelName }
        }

        // The button passes the screen's own NavArgs to the create-post route.
        Scaffold(
            floatingActionButton = {
                FloatingActionButton(
                    onClick = { AppNavigator.shared().navigate(SeldaroAppNavRoute.createPost, param) },
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus),
                    shape = CircleShape,
                    containerColor = MaterialTheme.colorScheme.primary,
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Create post")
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
                    onSelect = { viewModel.selectChannel(it) }
                )

                // weight(1f) gives the list all the height left below the top bar and the chips,
                // so it scrolls instead of pushing content off screen.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // Items are keyed by post id, so ids must be unique within the filtered list;
                    // LazyColumn fails on duplicate keys.
                    items(filteredPosts, key = { it.id }) { post ->
                        FeedPostCard(
                            post = post,
                            currentUserId = currentUserId,
                            onLike = { viewModel.likePost(it) },
                            // Comment and the overflow button open the post's panel: its comments, and
                            // for one's own post the edit and delete actions.
                            onComment = { viewModel.selectPost(post); viewModel.loadComments(it) },
                            onShare = { },
                            onMore = { viewModel.selectPost(post); viewModel.loadComments(it) },
                        )
                        // This strip acts as a divider and is drawn after every card, the last one
                        // included.
                        Spacer(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(SeldaroDesignSystem.spacing.sm)
                                .background(MaterialTheme.colorScheme.surfaceContainerLow),
                        )
                    }
                    if (filteredPosts.isEmpty()) {
                        item {
                            // Empty state placeholder
                        }
                    }
                }
            }
        }
        // The dialog is composed outside the Scaffold and exists only while a post is selected.
        // Ownership is the selected post's ownerId compared with the current user id.
        selectedPost?.let { PostPanel(viewModel, it, comments, isMine = it.ownerId == currentUserId) }
    }
}

/** The selected post's comments with a comment field; the owner may also edit or delete the post here. */
@Composable
private fun PostPanel(viewModel: FeedViewModel, post: FeedPost, comments: List<FeedComment>, isMine: Boolean) {
    // Both drafts are keyed on post.id. Opening a different post resets the edit text to that
    // post's content and clears the comment, while recompositions of the same post keep what was
    // typed.
    var content by remember(post.id) { mutableStateOf(post.content) }
    var comment by remember(post.id) { mutableStateOf("") }
    // Clearing the selection makes selectedPost null, so the let block above stops composing this
    // dialog.
    val close = { viewModel.selectPost(null) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Close") } },
        title = { Text(post.userName.ifEmpty { "Post" }) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
            ) {
                if (isMine) {
                    SeldaroTextField(value = content, onValueChange = { content = it }, label = "Post", singleLine = false, maxLines = 5)
                    Row {
                        // Save sends the trimmed text and leaves the dialog open.
                        TextButton(onClick = { viewModel.update(post.id, content.trim()) }) { Text("Save") }
                        // The dialog closes only when the delete callback reports true; otherwise
                        // it stays open.
                        TextButton(onClick = { viewModel.delete(post.id) { if (it) close() } }) { Text("Delete") }
                    }
                }
                // Comments are plain Text rows inside a scrolling Column, so all of them are
                // composed at once. A missing name shows as "User".
                comments.forEach { Text("${it.userName.ifEmpty { "User" }}: ${it.content}") }
                SeldaroTextField(value = comment, onValueChange = { comment = it }, label = "Add a comment")
                // Send is disabled for blank input. It sends the trimmed text and clears the field
                // at once, without waiting for the result.
                TextButton(onClick = { viewModel.commentOnPost(post.id, comment.trim()); comment = "" }, enabled = comment.isNotBlank()) {
                    Text("Send")
                }
            }
        },
    )
}
