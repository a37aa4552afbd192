/*
 * Backs the feed screens by exposing channel, post, selection and comment flows held in the shared
 * FeedHandler repository, plus its own error message. Each action builds a request, launches on
 * scope and calls CommunicationFeedNetwork with a callback. When a post comes back, the callback
 * writes it to FeedPostDatabaseTable and merges it into the repository list, which is kept newest
 * first by createdAt. Failures are logged, and some actions also set the error flow. Loading the
 * feed shows cached rows first, and media posts upload the file before the post is submitted.
 */
package com.seldaro.communication.feed.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.feed.handler.FeedHandler
import com.seldaro.communication.feed.network.CommunicationFeedNetwork
import com.seldaro.communication.feed.network.DeleteFeedPostRequest
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.feed.model.FeedComment
import com.seldaro.core.feature.feed.model.FeedMediaType
import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.core.feature.feed.model.MediaItem
import com.seldaro.core.feature.feed.model.MediaType
import com.seldaro.core.feature.feed.model.PostType
import com.seldaro.core.feature.feed.network.CommentFeedPostRequest
import com.seldaro.core.feature.feed.network.CreateFeedPostRequest
import com.seldaro.core.feature.feed.network.LikeFeedPostRequest
import com.seldaro.core.feature.feed.network.RetrieveCommentsRequest
import com.seldaro.core.feature.feed.network.RetrieveFeedRequest
import com.seldaro.core.feature.feed.network.UpdateFeedPostRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.media.MediaHandler
import com.seldaro.media.UploadResult
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import com.seldaro.storage.table.feed.FeedPostDatabaseTable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FeedViewModel : AppViewModel() {

    /**
     * Every public flow below is a getter over this repository, so posts, channels and comments
     * are not copied here; only the error message is held by this view model.
     */
    private val repository = FeedHandler.shared().repository

    val channels: StateFlow<List<String>> get() = repository.channels
    val selectedChannelIndex: StateFlow<Int> get() = repository.selectedChannelIndex
    val allPosts: StateFlow<List<FeedPost>> get() = repository.allPosts
    val selectedPost: StateFlow<FeedPost?> get() = repository.selectedPost
    val comments: StateFlow<List<FeedComment>> get() = repository.comments

    /**
     * A null value means there is no error to show. retrieve, likePost, commentOnPost,
     * loadComments and delete set it, retrieve clears it again when it succeeds, and clearError
     * resets it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun clearError() { _error.value = null }

    // ── Channel / Post selection ──────────────────────────────────────────────

    fun selectChannel(index: Int) = repository.setSelectedChannelIndex(index)

    /**
     * A null post is passed through to the repository unchanged.
     */
    fun selectPost(post: FeedPost?) = repository.selectPost(post)

    // ── Feed loading ──────────────────────────────────────────────────────────

    fun retrieve() {
        // The cache read and the network call run at the same time, and the cached rows are only
        // shown if the list is still empty when they arrive.
        loadFromStorage()
        startLoading()

        val request = RetrieveFeedRequest(
            userId = AuthHandler.shared().userId
        )

        scope.launch {
            CommunicationFeedNetwork.shared().retrieve(request) { response ->
                stopLoading()
                // An empty payload still clears the error, but it is not emitted below, so the
                // posts already shown (for example cached rows) stay on screen.
                if (response?.payload == null) {
                    _error.value = "Failed to load feed"
                } else {
                    _error.value = null
                }
                val posts = response?.payload
                // A non-empty server list is stored and then replaces the whole shown list, cached
                // rows included, sorted newest first.
                if (!posts.isNullOrEmpty()) {
                    scope.launch {
                        val table = FeedPostDatabaseTable()
                        table.insert(posts)
                        repository.emitAllPosts(posts.sortedByDescending { it.createdAt })
                    }
                } else {
                    SeldaroLogger.e("FeedViewModel", "retrieve: null response or empty payload")
                }
            }
        }
    }

    // ── Post creation ─────────────────────────────────────────────────────────

    fun createPost(content: String, mediaType: String = FeedMediaType.TEXT.value, channel: String = "", onResult: (Boolean) -> Unit = {}) {
        // A text post skips the upload, so it goes out with no media items and an empty thumbnail
        // URL.
        startLoading()
        submitPost(content = content, mediaType = mediaType, channel = channel, mediaItems = emptyList(), thumbnailUrl = "", onResult = onResult)
    }

    /**
     * The bytes are uploaded first, and the post is only submitted with the resulting file URL.
     * The loading state started here is stopped either by submitPost's callback or by the error
     * branch below.
     */
    fun createPost(content: String, bytes: ByteArray, mimeType: String, channel: String = "", onResult: (Boolean) -> Unit = {}) {
        val ownerId = AuthHandler.shared().userId
        startLoading()
        MediaHandler.shared().upload(
            bytes = bytes,
            mimeType = mimeType,
            scope = MediaScope.USER,
            entityId = ownerId,
            category = MediaCategory.POST,
            userId = ownerId,
        ) { result ->
            when (result) {
                is UploadResult.Success -> {
                    val url = result.mediaFile.fileUrl
                    // Only a mime type starting with "video/", such as "video/mp4", counts as
                    // video. Any other type, such as "image/png" or "application/pdf", is treated
                    // as an image.
                    val isVideo = mimeType.startsWith("video/")
                    val mediaItem = MediaItem(
                        url = url,
                        thumbnailUrl = url,
                        type = if (isVideo) MediaType.VIDEO else MediaType.IMAGE,
                    )
                    val mediaType = if (isVideo) FeedMediaType.VIDEO.value else FeedMediaType.IMAGE.value
                    submitPost(content = content, mediaType = mediaType, channel = channel, mediaItems = listOf(mediaItem), thumbnailUrl = url, onResult = onResult)
                }
                is UploadResult.Error -> {
                    // submitPost is never reached on this branch, so loading must be stopped here
                    // or it would stay on.
                    stopLoading()
                    SeldaroLogger.e("FeedViewModel", "createPost: media upload failed: ${result.message}")
                    onResult(false)
                }
            }
        }
    }

    /**
     * The caller must already have called startLoading, because the network callback always calls
     * stopLoading, whatever the result.
     */
    private fun submitPost(
        content: String,
        mediaType: String,
        channel: String,
        mediaItems: List<MediaItem>,
        thumbnailUrl: String,
        onResult: (Boolean) -> Unit = {},
    ) {
        val user = AuthHandler.shared().getLoggedInUser()
        val request = CreateFeedPostRequest(
            ownerId = AuthHandler.shared().userId,
            ownerName = user?.name ?: "",
            content = content,
            mediaType = mediaType,
            channel = channel,
            mediaItems = mediaItems,
            thumbnailUrl = thumbnailUrl,
        )
        scope.launch {
            CommunicationFeedNetwork.shared().createPost(request) { response ->
                stopLoading()
                val post = response?.payload
                if (post != null) {
                    // The post is cached first and then replaces any entry with the same id, or is
                    // added to the list.
                    scope.launch {
                        val table = FeedPostDatabaseTable()
                        table.insert(post)
                        upsertAndEmit(post)
                    }
                    // This runs without waiting for the launched coroutine, so the caller may hear
                    // of success before the new post appears in allPosts.
                    onResult(true)
                } else {
                    SeldaroLogger.e("FeedViewModel", "createPost: null response or payload")
                    onResult(false)
                }
            }
        }
    }

    // ── Post update ───────────────────────────────────────────────────────────

    fun update(postId: String, content: String, onResult: (Boolean) -> Unit = {}) {
        // The type, media items and thumbnail are taken from the listed copy of the post, so only
        // the content changes. If the post is not listed, or its type string names no PostType
        // entry, the type falls back to PHOTO, with no media and an empty thumbnail.
        val existing = repository.allPosts.value.firstOrNull { it.id == postId }
        val request = UpdateFeedPostRequest(
            postId = postId,
            content = content,
            type = existing?.type?.let { t -> PostType.entries.firstOrNull { it.name == t } } ?: PostType.PHOTO,
            mediaItems = existing?.mediaItems ?: emptyList(),
            thumbnailUrl = existing?.thumbnailUrl ?: "",
        )
        scope.launch {
            CommunicationFeedNetwork.shared().update(request) { response ->
                val updated = response?.payload
                if (updated != null) {
                    scope.launch {
                        val table = FeedPostDatabaseTable()
                        table.insert(updated)
                        upsertAndEmit(updated)
                    }
                    // The selection is replaced with the server's copy so that a detail view shows
                    // the edited content.
                    repository.selectPost(updated)
                    onResult(true)
                } else {
                    SeldaroLogger.e("FeedViewModel", "update: null response or payload for postId=$postId")
                    onResult(false)
                }
            }
        }
    }

    // ── Like ──────────────────────────────────────────────────────────────────

    fun likePost(postId: String) {
        // No local like count is changed. The list only changes when the server returns the
        // updated post.
        val request = LikeFeedPostRequest(
            postId = postId,
            userId = AuthHandler.shared().userId
        )
        scope.launch {
            CommunicationFeedNetwork.shared().likePost(request) { response ->
                val updatedPost = response?.payload
                if (updatedPost != null) {
                    scope.launch {
                        val table = FeedPostDatabaseTable()
                        table.insert(updatedPost)
                        upsertAndEmit(updatedPost)
                    }
                } else {
                    SeldaroLogger.e("FeedViewModel", "likePost: null response for postId=$postId")
                    _error.value = "Failed to like post"
                }
            }
        }
    }

    // ── Comments ──────────────────────────────────────────────────────────────

    fun commentOnPost(postId: String, content: String) {
        val user = AuthHandler.shared().getLoggedInUser()
        val request = CommentFeedPostRequest(
            postId = postId,
            userId = AuthHandler.shared().userId,
            userName = user?.name ?: "",
            content = content,
        )
        scope.launch {
            CommunicationFeedNetwork.shared().commentOnPost(request) { response ->
                val updatedPost = response?.payload
                if (updatedPost != null) {
                    scope.launch {
                        val table = FeedPostDatabaseTable()
                        table.insert(updatedPost)
                        upsertAndEmit(updatedPost)
                    }
                    // The comments are reloaded after a successful comment so that the list
                    // includes the new one. loadComments empties the list before it fetches.
                    loadComments(postId)
                } else {
                    SeldaroLogger.e("FeedViewModel", "commentOnPost: null response for postId=$postId")
                    _error.value = "Failed to post comment"
                }
            }
        }
    }

    fun loadComments(postId: String) {
        // The list is emptied before the request, so comments from a previously opened post are
        // never shown. If the fetch fails, the list stays empty.
        repository.clearComments()
        val request = RetrieveCommentsRequest(postId = postId)
        scope.launch {
            CommunicationFeedNetwork.shared().retrieveComments(request) { response ->
                val comments = response?.payload
                // An empty list is a valid result and is emitted as it is. Only a null payload
                // counts as a failure.
                if (comments != null) {
                    scope.launch {
                        repository.emitComments(comments)
                    }
                } else {
                    SeldaroLogger.e("FeedViewModel", "loadComments: null response for postId=$postId")
                    _error.value = "Failed to load comments"
                }
            }
        }
    }

    // ── Delete ────────────────────────────────────────────────────────────────

    fun delete(id: String, onResult: (Boolean) -> Unit = {}) {
        val request = DeleteFeedPostRequest(id = id)
        scope.launch {
            CommunicationFeedNetwork.shared().delete(request) { response ->
                val deleted = response?.status == "SUCCESS"
                if (deleted) {
                    // The post is removed through FeedHandler, not the repository, and this method
                    // does not touch FeedPostDatabaseTable.
                    FeedHandler.shared().removePost(id)
                } else {
                    SeldaroLogger.e("FeedViewModel", "delete: failed for id=$id")
                    _error.value = "Failed to delete post"
                }
                onResult(deleted)
            }
        }
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private fun loadFromStorage() {
        scope.launch {
            val table = FeedPostDatabaseTable()
            val ownerId = AuthHandler.shared().userId
            // Cached rows are read for the current user id; they are shown only while nothing is
            // listed yet, so a late read cannot replace a fresher server list.
            table.retrieve(ownerId) { cached ->
                scope.launch {
                    if (repository.allPosts.value.isEmpty()) repository.emitAllPosts(cached.sortedByDescending { it.createdAt })
                }
            }
        }
    }

    // Replaces the post with the same id or prepends it, then emits the list newest first.
    private suspend fun upsertAndEmit(post: FeedPost) {
        val current = repository.allPosts.value
        // Matching by id keeps one entry per post. For example, [A, B] with an updated B gives [A,
        // B'], and a new C gives [C, A, B] before sorting.
        val updated = if (current.any { it.id == post.id }) {
            current.map { if (it.id == post.id) post else it }
        } else {
            listOf(post) + current
        }
        // Sorting by createdAt decides the final order, so a prepended post that has an older
        // createdAt moves down behind newer ones.
        repository.emitAllPosts(updated.sortedByDescending { it.createdAt })
    }
}
