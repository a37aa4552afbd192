package com.seldaro.core.feature.feed.model

import com.seldaro.core.model.BaseModel
import kotlinx.serialization.Serializable

/**
 * A post of the feed. [type] holds a [PostType] name; [likes] and [commentIds] are comma-separated
 * lists of user ids and comment ids; [channel] is "" or a channel label such as "Colleague".
 */
@Serializable
data class FeedPost(
    override var id: String = "",
    val ownerId: String = "",
    val userName: String = "",
    val userProfilePicture: String = "",
    val content: String = "",
    val mediaType: FeedMediaType = FeedMediaType.TEXT,
    val type: String = "",
    val mediaItems: List<MediaItem> = emptyList(),
    val thumbnailUrl: String = "",
    val likes: String = "",
    val commentIds: String = "",
    val channel: String = "",
    override var createdAt: String = "",
    override var updatedAt: String = "",
) : BaseModel

/** A comment on a feed post. */
@Serializable
data class FeedComment(
    override var id: String = "",
    val postId: String = "",
    val userId: String = "",
    val userName: String = "",
    val content: String = "",
    override var createdAt: String = "",
    override var updatedAt: String = "",
) : BaseModel

/** One picture or video of a post. */
@Serializable
data class MediaItem(
    val url: String = "",
    val thumbnailUrl: String = "",
    val type: MediaType = MediaType.IMAGE,
)

@Serializable
enum class FeedMediaType(val value: String) {
    TEXT("TEXT"),
    IMAGE("IMAGE"),
    VIDEO("VIDEO"),
}

@Serializable
enum class MediaType {
    IMAGE,
    VIDEO,
}

@Serializable
enum class PostType {
    TEXT,
    PHOTO,
    VIDEO,
}
