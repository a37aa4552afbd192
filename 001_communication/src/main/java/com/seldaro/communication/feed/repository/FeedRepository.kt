/*
 * Keeps feed state in separate state flows: a fixed channel list, the selected channel index,
 * posts, the selected post and comments. Unlike the event and job repositories, its mutators are
 * public through IFeedRepository. Bulk loading of posts and comments stays internal.
 */
package com.seldaro.communication.feed.repository

import com.seldaro.core.feature.feed.model.FeedComment
import com.seldaro.core.feature.feed.model.FeedPost
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class FeedRepository : IFeedRepository {

  private val _channelsState = MutableStateFlow(
    listOf("All", "Home town", "Batchmate", "Colleague", "Portfolio"),
  )
  override val channels: StateFlow<List<String>> = _channelsState

  /**
   * The index is stored as given, and nothing here checks it against the size of channels; 0
   * points at "All".
   */
  private val _selectedChannelIndexState = MutableStateFlow(0)
  override val selectedChannelIndex: StateFlow<Int> = _selectedChannelIndexState
  override fun setSelectedChannelIndex(value: Int) { _selectedChannelIndexState.value = value }

  private val _allPostsState = MutableStateFlow<List<FeedPost>>(emptyList())
  override val allPosts: StateFlow<List<FeedPost>> = _allPostsState
  internal suspend fun emitAllPosts(value: List<FeedPost>) { _allPostsState.emit(value) }
  /**
   * An unknown id yields a list equal to the current one, so collectors are not notified;
   * selectedPost is left as it is.
   */
  override fun removePost(id: String) {
    _allPostsState.update { list -> list.filterNot { it.id == id } }
  }

  private val _selectedPostState = MutableStateFlow<FeedPost?>(null)
  override val selectedPost: StateFlow<FeedPost?> = _selectedPostState
  override fun selectPost(post: FeedPost?) { _selectedPostState.value = post }

  private val _commentsState = MutableStateFlow<List<FeedComment>>(emptyList())
  override val comments: StateFlow<List<FeedComment>> = _commentsState
  internal suspend fun emitComments(value: List<FeedComment>) { _commentsState.emit(value) }
  override fun clearComments() { _commentsState.value = emptyList() }

  /**
   * channels is not touched here, and the index goes back to 0, the first channel.
   */
  override fun reset() {
    _allPostsState.value = emptyList()
    _selectedPostState.value = null
    _commentsState.value = emptyList()
    _selectedChannelIndexState.value = 0
  }
}
