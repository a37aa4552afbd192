/*
 * Declares the feed state contract: read-only StateFlows for channels, the selected channel,
 * posts, the selected post and comments, plus four calls that change a selection, drop a post or
 * empty the comments.
 */
package com.seldaro.communication.feed.repository.legacy

import com.seldaro.core.feature.feed.model.FeedComment
import com.seldaro.core.feature.feed.model.FeedPost
import kotlinx.coroutines.flow.StateFlow

interface IFeedRepository {
    fun setSelectedChannelIndex(value: Int)
    fun selectPost(post: FeedPost?)
    fun removePost(id: String)
    fun clearComments()

    val channels: StateFlow<List<String>>
    val selectedChannelIndex: StateFlow<Int>
    val allPosts: StateFlow<List<FeedPost>>
    val selectedPost: StateFlow<FeedPost?>
    val comments: StateFlow<List<FeedComment>>
}
