/*
 * Envelopes of the feed service, each a status, a message and a nullable payload: the feed, one
 * post, or a post's comments.
 */
package com.seldaro.core.feature.feed.network

import com.seldaro.core.feature.feed.model.FeedComment
import com.seldaro.core.feature.feed.model.FeedPost
import kotlinx.serialization.Serializable

/**
 * An absent payload decodes to null, distinct from an empty list.
 */
@Serializable
data class RetrieveFeedResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<FeedPost>? = null,
)

/**
 * The payload is null when the answer omits the post.
 */
@Serializable
data class CreateFeedPostResponse(
    val status: String = "",
    val message: String = "",
    val payload: FeedPost? = null,
)

/**
 * Same shape as CreateFeedPostResponse; the payload is null when omitted.
 */
@Serializable
data class UpdateFeedPostResponse(
    val status: String = "",
    val message: String = "",
    val payload: FeedPost? = null,
)

/** Carries the whole post after the like was toggled. */
@Serializable
data class LikeFeedPostResponse(
    val status: String = "",
    val message: String = "",
    val payload: FeedPost? = null,
)

/** Carries the whole post after the comment was added. */
@Serializable
data class CommentFeedPostResponse(
    val status: String = "",
    val message: String = "",
    val payload: FeedPost? = null,
)

/**
 * Comments arrive as a nullable list of FeedComment.
 */
@Serializable
data class RetrieveCommentsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<FeedComment>? = null,
)
