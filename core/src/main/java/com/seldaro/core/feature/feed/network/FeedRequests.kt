package com.seldaro.core.feature.feed.network

import com.seldaro.core.feature.feed.model.MediaItem
import com.seldaro.core.feature.feed.model.PostType
import kotlinx.serialization.Serializable

/** The feed as seen by [userId]. */
@Serializable
data class RetrieveFeedRequest(
    val userId: String = "",
)

/** A new post; [mediaType] is a FeedMediaType value. */
@Serializable
data class CreateFeedPostRequest(
    val ownerId: String = "",
    val ownerName: String = "",
    val content: String = "",
    val mediaType: String = "",
    val channel: String = "",
    val mediaItems: List<MediaItem> = emptyList(),
    val thumbnailUrl: String = "",
)

/** Edits the post [postId]. */
@Serializable
data class UpdateFeedPostRequest(
    val postId: String = "",
    val content: String = "",
    val type: PostType = PostType.PHOTO,
    val mediaItems: List<MediaItem> = emptyList(),
    val thumbnailUrl: String = "",
)

/** Toggles the like of [userId] on [postId]. */
@Serializable
data class LikeFeedPostRequest(
    val postId: String = "",
    val userId: String = "",
)

@Serializable
data class CommentFeedPostRequest(
    val postId: String = "",
    val userId: String = "",
    val userName: String = "",
    val content: String = "",
)

@Serializable
data class RetrieveCommentsRequest(
    val postId: String = "",
)
