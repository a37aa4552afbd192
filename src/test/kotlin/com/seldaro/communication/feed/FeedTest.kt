package com.seldaro.communication.feed

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.feed.handler.FeedHandler
import com.seldaro.communication.feed.handler.IFeedHandler
import com.seldaro.communication.feed.network.CommunicationFeedNetwork
import com.seldaro.communication.feed.network.ICommunicationFeedNetwork
import com.seldaro.communication.feed.repository.FeedRepository
import com.seldaro.communication.feed.repository.IFeedRepository
import com.seldaro.communication.feed.ui.CreatePostScreen
import com.seldaro.communication.feed.ui.FeedScreen
import com.seldaro.communication.feed.viewModel.FeedViewModel
import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.core.feature.feed.network.CreateFeedPostRequest
import com.seldaro.core.feature.feed.network.RetrieveFeedRequest
import com.seldaro.testing.TestBackend
import com.seldaro.ui.core.mediaFile.viewModel.MediaFileViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.dsl.bind
import org.koin.dsl.module
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class FeedTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var backend: TestBackend

    // A fresh name per test, so no test sees the posts another one left in the local cache.
    private val me = "alice-${System.nanoTime()}"

    @Before
    fun start() {
        backend = TestBackend(me, module {
            single { FeedHandler() } bind IFeedHandler::class
            single { FeedRepository() } bind IFeedRepository::class
            single { CommunicationFeedNetwork() } bind ICommunicationFeedNetwork::class
        })
    }

    @After
    fun stop() = backend.stop()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun waitForText(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun serverPosts(): List<FeedPost> = runBlocking {
        val answer = CompletableFuture<List<FeedPost>>()
        CommunicationFeedNetwork.shared().retrieve(RetrieveFeedRequest(me)) { answer.complete(it?.payload.orEmpty()) }
        answer.get(5, TimeUnit.SECONDS)
    }

    private fun post(user: String, content: String, channel: String = ""): FeedPost = runBlocking {
        AuthHandler.shared().signIn(user)
        val answer = CompletableFuture<FeedPost>()
        CommunicationFeedNetwork.shared().createPost(CreateFeedPostRequest(user, user, content, "TEXT", channel)) { answer.complete(it!!.payload) }
        answer.get(5, TimeUnit.SECONDS).also { AuthHandler.shared().signIn(me) }
    }

    @Test
    fun feedShowsPostsFiltersByChannelAndLikes() {
        post("bob", "From home", "Home town")
        post("bob", "From work", "Colleague")
        compose.setContent { FeedScreen().Content() }
        waitForText("From home")
        waitForText("From work")

        compose.onNodeWithText("Colleague").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("From home")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Like").performClick()
        waitForText("1 like")
        assertEquals(me, serverPosts().single { it.content == "From work" }.likes)
    }

    @Test
    fun commentsAreWrittenAndReadInThePostPanel() {
        post("bob", "Lunch?")
        compose.setContent { FeedScreen().Content() }
        waitForText("Lunch?")
        compose.onNodeWithText("Comment").performClick()
        compose.onNode(hasSetTextAction() and hasText("Add a comment")).performTextInput("Count me in")
        compose.onNodeWithText("Send").performClick()

        waitForText("$me: Count me in")
        waitForText("1 comment")
    }

    @Test
    fun createPostScreenPostsToTheChosenChannel() {
        compose.setContent { CreatePostScreen().Content() }
        compose.onNode(hasSetTextAction()).performTextInput("Reunion on Friday")
        compose.onNodeWithText("Batchmate").performClick()
        compose.onNodeWithText("Post").performClick()

        waitFor("the post") { serverPosts().isNotEmpty() }
        val created = serverPosts().single()
        assertEquals(listOf("Reunion on Friday", "Batchmate", me), listOf(created.content, created.channel, created.ownerId))
    }

    @Test
    fun photoPostCarriesItsFileToTheCard() {
        val created = CompletableFuture<Boolean>()
        FeedViewModel().createPost("Sunset", byteArrayOf(1, 2, 3), "image/png") { created.complete(it) }
        assertTrue(created.get(5, TimeUnit.SECONDS))
        val post = serverPosts().single()

        val files = CompletableFuture<List<String>>()
        MediaFileViewModel().loadFor(post.id) { list -> files.complete(list.map { it.fileUrl }) }
        val url = files.get(5, TimeUnit.SECONDS).single()
        assertEquals(post.mediaItems.single().url, url)
        assertEquals(listOf<Byte>(1, 2, 3), URI(url).toURL().readBytes().toList())
    }

    @Test
    fun onlyTheOwnerEditsAndDeletesAndAGonePostFailsToDelete() {
        val mine = post(me, "Draft")
        val theirs = post("bob", "Bob's")
        // The view model edits from the cached list, so it loads the feed first.
        val viewModel = FeedViewModel().apply { retrieve() }
        waitFor("the feed") { viewModel.allPosts.value.size == 2 }
        fun call(block: ((Boolean) -> Unit) -> Unit) = CompletableFuture<Boolean>().also { f -> block { f.complete(it) } }.get(5, TimeUnit.SECONDS)

        assertTrue(call { viewModel.update(mine.id, "Final", it) })
        assertEquals("Final", serverPosts().single { it.id == mine.id }.content)
        assertFalse(call { viewModel.update(theirs.id, "Hijacked", it) })
        assertFalse(call { viewModel.delete(theirs.id, it) })

        assertTrue(call { viewModel.delete(mine.id, it) })
        assertEquals(listOf(theirs.id), viewModel.allPosts.value.map { it.id })
        assertFalse(call { viewModel.delete(mine.id, it) })
        assertEquals("Failed to delete post", viewModel.error.value)
        assertEquals(listOf(theirs.id), serverPosts().map { it.id })
    }
}
