/*
 * Contract for feed state: observable flows plus the operations callers may use to change channel,
 * selection and comments, drop a post or clear everything.
 */
package com.seldaro.communication.feed.repository

import com.seldaro.core.feature.feed.model.FeedComment
import com.seldaro.core.feature.feed.model.FeedPost
import kotlinx.coroutines.flow.StateFlow

interface IFeedRepository {
  val channels: StateFlow<List<String>>
  val selectedChannelIndex: StateFlow<Int>
  val allPosts: StateFlow<List<FeedPost>>
  val selectedPost: StateFlow<FeedPost?>
  val comments: StateFlow<List<FeedComment>>
  fun setSelectedChannelIndex(value: Int)
  fun selectPost(post: FeedPost?)
  fun removePost(id: String)
  fun clearComments()
  fun reset()
}
