/*
 * Builds the new-post form from three pieces of local Compose state (text, selected channel index,
 * picked file) plus the channel list from FeedViewModel. Post reads those values at tap time and
 * calls one of two createPost overloads depending on whether a file was picked. Leaving the screen
 * after posting happens only through the done callback.
 */
package com.seldaro.communication.feed.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.seldaro.communication.feed.ui.component.ChannelFilterChips
import com.seldaro.communication.feed.viewModel.FeedViewModel
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.nio.file.Files

/** Writes a new post (friendly/feed/create): text, a channel ("All" posts to none) and an optional photo or video. */
class CreatePostScreen {

    @Composable
    fun Content() {
        val viewModel = rememberViewModel { FeedViewModel() }
        val channels by viewModel.channels.collectAsState()
        var content by remember { mutableStateOf("") }
        // Index 0 is the first chip; Post maps it to an empty channel string, and any other index
        // is looked up in channels.
        var channelIndex by remember { mutableIntStateOf(0) }
        var file by remember { mutableStateOf<File?>(null) }
        // Goes back once the server holds the post; leaving earlier would cancel the request with the view model.
        val done: (Boolean) -> Unit = { if (it) AppNavigator.shared().navigateBackSafe() }

        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar(title = "Create Post", onBack = { AppNavigator.shared().navigateBackSafe() })
            ChannelFilterChips(channels = channels, selectedIndex = channelIndex, onSelect = { channelIndex = it })
            Column(
                modifier = Modifier.padding(SeldaroDesignSystem.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
            ) {
                SeldaroTextField(value = content, onValueChange = { content = it }, label = "What's on your mind?", singleLine = false, maxLines = 8)
                // Opens an AWT file dialog; when it is dismissed without a choice firstOrNull
                // yields null and the previous pick stays. A picked file's name replaces the
                // button text.
                SeldaroButton(text = file?.name ?: "Add photo or video", onClick = {
                    FileDialog(null as Frame?, "Choose a photo or video").apply { isVisible = true }.files.firstOrNull()?.let { file = it }
                })
                SeldaroButton(text = "Post", onClick = {
                    val channel = if (channelIndex == 0) "" else channels[channelIndex]
                    val chosen = file
                    if (chosen == null) viewModel.createPost(content.trim(), channel = channel, onResult = done)
                    else viewModel.createPost(content.trim(), chosen.readBytes(), Files.probeContentType(chosen.toPath()) ?: "image/jpeg", channel, done)
                })
            }
        }
    }
}
