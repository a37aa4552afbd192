/*
 * Declares the feed operations sent over the network: creating, updating, retrieving and deleting
 * posts, liking and commenting on them, and fetching comments. Each is a suspend function that
 * takes a request object and reports through a callback instead of returning a value. Every
 * callback takes a nullable response, so callers must handle null. Only deletion uses this
 * package's own request and response types; the rest come from the core feed package.
 */
package com.seldaro.communication.feed.network

import com.seldaro.core.feature.feed.network.CommentFeedPostRequest
import com.seldaro.core.feature.feed.network.CommentFeedPostResponse
import com.seldaro.core.feature.feed.network.CreateFeedPostRequest
import com.seldaro.core.feature.feed.network.CreateFeedPostResponse
import com.seldaro.core.feature.feed.network.LikeFeedPostRequest
import com.seldaro.core.feature.feed.network.LikeFeedPostResponse
import com.seldaro.core.feature.feed.network.RetrieveCommentsRequest
import com.seldaro.core.feature.feed.network.RetrieveCommentsResponse
import com.seldaro.core.feature.feed.network.RetrieveFeedRequest
import com.seldaro.core.feature.feed.network.RetrieveFeedResponse
import com.seldaro.core.feature.feed.network.UpdateFeedPostRequest
import com.seldaro.core.feature.feed.network.UpdateFeedPostResponse

interface ICommunicationFeedNetwork {

    /**
     * The result arrives through onResult rather than as a return value, and it may be null.
     */
    suspend fun createPost(
        request: CreateFeedPostRequest,
        onResult: (CreateFeedPostResponse?) -> Unit,
    )

    suspend fun update(
        request: UpdateFeedPostRequest,
        onResult: (UpdateFeedPostResponse?) -> Unit,
    )

    suspend fun retrieveComments(
        request: RetrieveCommentsRequest,
        onResult: (RetrieveCommentsResponse?) -> Unit,
    )

    suspend fun retrieve(
        request: RetrieveFeedRequest,
        onResult: (RetrieveFeedResponse?) -> Unit,
    )

    suspend fun likePost(
        request: LikeFeedPostRequest,
        onResult: (LikeFeedPostResponse?) -> Unit,
    )

    suspend fun commentOnPost(
        request: CommentFeedPostRequest,
        onResult: (CommentFeedPostResponse?) -> Unit,
    )

    /**
     * Takes the local DeleteFeedPostRequest, whose id names the post to remove, and answers with a
     * status and message.
     */
    suspend fun delete(
        request: DeleteFeedPostRequest,
        onResult: (DeleteFeedPostResponse?) -> Unit,
    )

}
