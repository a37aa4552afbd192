/*
 * Keeps feed state in memory as StateFlows: five fixed channel names, the selected channel index,
 * all posts, the selected post and its comments. Callers see read-only views. Posts and comments
 * arrive through the internal emit functions, while removePost and clearComments apply their
 * changes on a background coroutine scope.
 */
package com.seldaro.communication.feed.repository.legacy

import com.seldaro.core.feature.feed.model.FeedComment
import com.seldaro.core.feature.feed.model.FeedPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FeedRepository : IFeedRepository {

    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later removePost and
     * clearComments calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _channelsState = MutableStateFlow(
        listOf(
            "All",
            "Home town",
            "Batchmate",
            "Colleague",
            "Portfolio"
        )
    )

    /**
     * Starts at 0, the "All" entry; setSelectedChannelIndex stores any Int without checking it
     * against channels.
     */
    private val _selectedChannelIndexState = MutableStateFlow(0)

    private val _allPostsState = MutableStateFlow<List<FeedPost>>(emptyList())

    private val _selectedPostState = MutableStateFlow<FeedPost?>(null)
    private val _commentsState = MutableStateFlow<List<FeedComment>>(emptyList())

    override val channels: StateFlow<List<String>>
        get() = _channelsState

    override val selectedChannelIndex: StateFlow<Int>
        get() = _selectedChannelIndexState

    override fun setSelectedChannelIndex(value: Int) {
        _selectedChannelIndexState.value = value;
    }

    override val allPosts: StateFlow<List<FeedPost>>
        get() = _allPostsState

    internal suspend fun emitAllPosts(value: List<FeedPost>) {
        _allPostsState.emit(value)
    }

    override fun removePost(id: String) {
        // Runs later on Dispatchers.Default, so allPosts read right after this call may still hold
        // the post.
        scope.launch {
            // update retries until its compare-and-set succeeds, so concurrent removals are not
            // lost; removing "b" from [a, b, c] gives [a, c], and an unknown id leaves the list as
            // it was.
            _allPostsState.update { current ->
                current.filterNot { it.id == id }
            }
        }
    }

    override val selectedPost: StateFlow<FeedPost?>
        get() = _selectedPostState

    override fun selectPost(post: FeedPost?) {
        // Set in place, so two quick calls settle on the last post and a read right after sees it.
        _selectedPostState.value = post
    }

    override val comments: StateFlow<List<FeedComment>>
        get() = _commentsState

    internal suspend fun emitComments(value: List<FeedComment>) {
        _commentsState.emit(value)
    }

    override fun clearComments() {
        scope.launch {
            _commentsState.emit(emptyList())
        }
    }
}
