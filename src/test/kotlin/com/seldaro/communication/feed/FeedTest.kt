/*
 * Tests the feed against the stub server as a user whose name is unique per test. It covers
 * channel filters, likes, comments, the create-post screen, photo posts and owner-only edit and
 * delete. Posts by other users are made through asUser and CommunicationFeedNetwork, and
 * serverPosts reads the server's view. Each assertion can then compare the screen or the view
 * model with what was stored.
 */
package com.seldaro.communication.feed

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.communication.feed.network.CommunicationFeedNetwork
import com.seldaro.communication.feed.ui.CreatePostScreen
import com.seldaro.communication.feed.ui.FeedScreen
import com.seldaro.communication.feed.viewModel.FeedViewModel
import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.core.feature.feed.network.CreateFeedPostRequest
import com.seldaro.core.feature.feed.network.RetrieveFeedRequest
import com.seldaro.testing.TestBackend
import com.seldaro.testing.asUser
import com.seldaro.testing.await
import com.seldaro.testing.waitFor
import com.seldaro.testing.waitForText
import com.seldaro.ui.core.mediaFile.viewModel.MediaFileViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.net.URI

class FeedTest {
    // A fresh name per test, so no test sees the posts another one left in the local cache.
    private val me = "alice-${System.nanoTime()}"

    @get:Rule(order = 0) val backend = TestBackend(me)
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * orEmpty turns a missing payload into an empty list, so polling before anything exists does
     * not throw.
     */
    private fun serverPosts(): List<FeedPost> =
        await { done -> runBlocking { CommunicationFeedNetwork.shared().retrieve(RetrieveFeedRequest(me)) { done(it?.payload.orEmpty()) } } }

    private fun post(user: String, content: String, channel: String = ""): FeedPost = asUser(user) {
        // Creates the post as user with no UI involved; !! fails the test if the server returns
        // nothing.
        await { done -> runBlocking { CommunicationFeedNetwork.shared().createPost(CreateFeedPostRequest(user, user, content, "TEXT", channel)) { done(it!!.payload!!) } } }
    }

    @Test
    fun feedShowsPostsFiltersByChannelAndLikes() {
        post("bob", "From home", "Home town")
        post("bob", "From work", "Colleague")
        compose.setContent { FeedScreen().Content() }
        compose.waitForText("From home")
        compose.waitForText("From work")

        // Tapping the "Colleague" channel hides posts from the other channel.
        compose.onNodeWithText("Colleague").performClick()
        compose.waitForText("From home", present = false)
        compose.onNodeWithText("Like").performClick()
        compose.waitForText("1 like")
        // likes holds the liker's id as text, here the signed-in user.
        assertEquals(me, serverPosts().single { it.content == "From work" }.likes)
    }

    @Test
    fun commentsAreWrittenAndReadInThePostPanel() {
        post("bob", "Lunch?")
        compose.setContent { FeedScreen().Content() }
        compose.waitForText("Lunch?")
        compose.onNodeWithText("Comment").performClick()
        // The comment box is found by its placeholder text.
        compose.onNode(hasSetTextAction() and hasText("Add a comment")).performTextInput("Count me in")
        compose.onNodeWithText("Send").performClick()

        // Comments are listed as author id, a colon, then the text.
        compose.waitForText("$me: Count me in")
        compose.waitForText("1 comment")
    }

    @Test
    fun createPostScreenPostsToTheChosenChannel() {
        compose.setContent { CreatePostScreen().Content() }
        compose.onNode(hasSetTextAction()).performTextInput("Reunion on Friday")
        compose.onNodeWithText("Batchmate").performClick()
        compose.onNodeWithText("Post").performClick()

        // Polls because the post is sent after the tap returns.
        waitFor("the post") { serverPosts().isNotEmpty() }
        val created = serverPosts().single()
        assertEquals(listOf("Reunion on Friday", "Batchmate", me), listOf(created.content, created.channel, created.ownerId))
    }

    @Test
    fun photoPostCarriesItsFileToTheCard() {
        // The image bytes and MIME type go with the post; true means it was created.
        assertTrue(await { done -> FeedViewModel().createPost("Sunset", byteArrayOf(1, 2, 3), "image/png", onResult = done) })
        val post = serverPosts().single()

        // The file list for the post id has one entry, whose URL must match the post's media item.
        val url = await<List<String>> { done -> MediaFileViewModel().loadFor(post.id) { list -> done(list.map { it.fileUrl }) } }.single()
        assertEquals(post.mediaItems.single().url, url)
        // Downloading that URL returns the exact bytes that were uploaded.
        assertEquals(listOf<Byte>(1, 2, 3), URI(url).toURL().readBytes().toList())
    }

    @Test
    fun onlyTheOwnerEditsAndDeletesAndAGonePostFailsToDelete() {
        val mine = post(me, "Draft")
        val theirs = post("bob", "Bob's")
        // The view model edits from the cached list, so it loads the feed first.
        val viewModel = FeedViewModel().apply { retrieve() }
        // Both posts must be in the cached list before any edit or delete.
        waitFor("the feed") { viewModel.allPosts.value.size == 2 }

        assertTrue(await { viewModel.update(mine.id, "Final", it) })
        assertEquals("Final", serverPosts().single { it.id == mine.id }.content)
        // Bob owns this post, so update and delete return false.
        assertFalse(await { viewModel.update(theirs.id, "Hijacked", it) })
        assertFalse(await { viewModel.delete(theirs.id, it) })

        assertTrue(await { viewModel.delete(mine.id, it) })
        assertEquals(listOf(theirs.id), viewModel.allPosts.value.map { it.id })
        // Deleting the same post again fails and sets the error text.
        assertFalse(await { viewModel.delete(mine.id, it) })
        assertEquals("Failed to delete post", viewModel.error.value)
        // The refused attempts left bob's post on the server.
        assertEquals(listOf(theirs.id), serverPosts().map { it.id })
    }
}
