/*
 * Keeps the conversation inbox in step with local storage, the server and the realtime socket, and
 * opens conversations of several kinds. Inbox rows arrive by three paths: stored rows through
 * loadFromStorage, fetch answers through onInboxAnswered, and quiet refreshes started by
 * NEW_MESSAGE socket frames. All three end in emitMerged, which merges by id under mergeLock and
 * pushes a sorted list to the shared repository, where allConversations reads it and filters it by
 * the search query. Each opener sends a request through ConversationNetwork, surfaces a returned
 * conversation (merge plus store) and passes it, or null, to its callback. The state of the quiet
 * refresh is guarded by refreshLock.
 */
package com.seldaro.communication.conversation.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.conversation.handler.ConversationHandler
import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.communication.conversation.repository.ConversationRepository
import com.seldaro.communication.realtime.ChatFrames
import com.seldaro.communication.realtime.ChatTime
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.CreateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.CreateConversationResponse
import com.seldaro.core.feature.chat.conversation.network.DirectConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchBusinessConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationResponse
import com.seldaro.core.feature.chat.conversation.network.GatheringConversationRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.chat.conversation.ConversationDatabaseTable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private const val TAG = "ConversationViewModel"

/**
 * True when userId owns the conversation or is one of its comma-separated participants, compared
 * after trimming. For example, participants "a, b" includes "b". A blank id never matches, so when
 * currentUserId falls back to "" no stored row passes.
 */
private fun Conversation.includes(userId: String): Boolean {
    if (userId.isBlank()) return false
    return this.userId == userId ||
            participants.splitToSequence(',').any { it.trim() == userId }
}

/**
 * The conversation inbox (shared through [ConversationRepository]) with its search, and the ways
 * to open a conversation: 1:1 ([createConversation], [getOrCreateDirect],
 * [openDirectConversation]), group ([createGroupConversation]), gathering
 * ([openGatheringConversation]) and project channel ([openProjectChannel]). Every opener hands the
 * conversation, or null, to its callback, and surfaces a real one in the inbox.
 */
class ConversationViewModel : AppViewModel() {

    /** Which inbox a refresh asks for: the signed-in user's, or a business's. */
    internal sealed class InboxQuery {
        object ForUser : InboxQuery()
        class ForBusiness(val businessId: String) : InboxQuery()
    }

    /**
     * The inbox and the search query live in this repository's flows rather than in fields here,
     * so every emit below goes to the repository.
     */
    internal val repository: ConversationRepository = ConversationHandler.shared().getRepository()

    /**
     * Set to a message by failed loads and failed openers, and cleared to null only by a non-null
     * inbox answer in onInboxAnswered.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /**
     * refreshLock guards quietRefreshInFlight and quietRefreshAgain, so at most one quiet refresh
     * runs at a time and frames that arrive during it collapse into one follow-up.
     */
    internal val refreshLock = Any()
    internal var quietRefreshInFlight = false
    private var quietRefreshAgain = false
    /**
     * mergeLock makes emitMerged's read, merge and emit atomic, so two merges cannot read the same
     * snapshot and drop each other's rows.
     */
    private val mergeLock = Any()

    val searchQuery: StateFlow<String> = repository.searchQuery

    /** The inbox, newest activity first, narrowed by [searchQuery] (group name, last message or participant ids). */
    val allConversations: StateFlow<List<Conversation>> =
        combine(repository.allConversations, repository.searchQuery) { all, query ->
            all.filter { query.isBlank() || listOf(it.groupName, it.lastMessage, it.participants).any { s -> s.contains(query.trim(), ignoreCase = true) } }
        }.stateIn(scope, SharingStarted.Eagerly, repository.allConversations.value)

    /**
     * If CommunicationSocket.shared() throws, runCatching leaves the view model without live
     * refreshes instead of failing construction.
     */
    init {
        val socket = runCatching { CommunicationSocket.shared() }.getOrNull()
        if (socket != null) {
            scope.launch {
                socket.events.collect { value ->
                    if (value.first == "NEW_MESSAGE")
                        // value.first carries the event type and value.second carries the raw
                        // frame body. Only NEW_MESSAGE events are handled here.
                        onNewMessageFrame(ChatFrames.newMessage(ChatFrames.parse(value.second)))
                }
            }
        }
    }

    /**
     * The emitted query reaches allConversations through its combine, which re-filters the current
     * inbox on each change.
     */
    override fun changeSearchQuery(value: String) {
        // Undispatched, so the field shows each keystroke in order.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { repository.emitSearchQuery(value) }
    }

    /** Loads the stored inbox, then the server's: the business's when the config names one, else the user's. */
    fun retrieve() {
        // Stored rows are merged first so the inbox can show while the fetch runs. The server rows
        // later go through the same merge, so they replace a stored row only when it is not
        // reported as later.
        loadFromStorage()
        startLoading()
        // A business id from the config selects the business inbox. A blank id, which includes the
        // fallback when the config is unavailable, selects the user's inbox.
        val businessId = businessId()
        scope.launch {
            if (businessId.isBlank()) runRetrieve(FetchConversationRequest(userId = currentUserId(), paginationCursor = ""))
            else retrieveForBusiness(FetchBusinessConversationRequest(businessId = businessId, paginationCursor = ""))
        }
    }

    /**
     * Loading ends on both paths: the response callback stops it, and so does the catch.
     * CancellationException is rethrown so that coroutine cancellation is not reported as a load
     * failure.
     */
    private suspend fun runRetrieve(request: FetchConversationRequest) {
        try {
            ConversationNetwork.shared()
                .retrieve(request) { response ->
                    stopLoading()
                    onInboxAnswered(response, "retrieve")
                }
        } catch (exception: Exception) {

            if (exception is CancellationException)
                throw exception

            SeldaroLogger.e(TAG, "Failed to retrieve conversations", exception)

            _error.value = "Failed to load conversations"
            stopLoading()
        }

    }

    /**
     * Fetches the conversation inbox for a user.
     *
     * A successful answer goes through [onInboxAnswered], the same as the business refresh.
     */
    suspend fun retrieveForUser(request: FetchConversationRequest) {
        try {
            val network = ConversationNetwork.shared()
            // The callback stops loading before the answer is handled, so loading has already
            // ended by the time a null answer publishes its error.
            network.retrieve(request) { response ->
                stopLoading()
                onInboxAnswered(response, "retrieveForUser")
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "Failed to retrieve conversations for user", e)
            _error.value = "Failed to load conversations"
            stopLoading()
        }
    }

    /**
     * Fetches the conversation inbox for a business.
     *
     * A successful answer goes through [onInboxAnswered], which receives [onSettled]; on a failure
     * [onSettled] is invoked here after the error is published.
     */
    suspend fun retrieveForBusiness(
        request: FetchBusinessConversationRequest,
        onSettled: (() -> Unit)? = null
    ) {
        try {
            val network = ConversationNetwork.shared()
            network.retrieve(request) { response ->
                stopLoading()
                onInboxAnswered(response, "retrieveForBusiness", onSettled)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "Failed to retrieve conversations for business", e)
            _error.value = "Failed to load conversations"
            stopLoading()
            // On the response path, onInboxAnswered invokes onSettled. This call covers only the
            // thrown-failure path, so the caller hears of settling either way.
            onSettled?.invoke()
        }
    }

    /** Takes an inbox answer: its unread counts and conversations, which are also stored. A null answer is an error. */
    internal fun onInboxAnswered(response: FetchConversationResponse?, tag: String, onSettled: (() -> Unit)? = null) {
        // A null answer leaves the current inbox untouched and only publishes the error.
        if (response == null) {
            SeldaroLogger.e(TAG, "$tag: no answer")
            _error.value = "Failed to load conversations"
        } else {
            _error.value = null
            // Unread counts are merged for the payload's ids before the list is emitted.
            repository.mergeUnreadCounts(response.payload.map { it.id }, response.unreadCounts)
            emitMerged(response.payload)
            // The storage write runs in its own coroutine, so the emit does not wait for it.
            scope.launch { ConversationDatabaseTable().insertAllSuspend(response.payload) }
        }
        // Runs after either branch, so a null answer also settles the caller.
        onSettled?.invoke()
    }

    /** A new message somewhere: refreshes the inbox quietly, unless a quiet refresh is already running. */
    internal fun onNewMessageFrame(frame: ChatFrames.NewMessage) {
        SeldaroLogger.d(TAG, "new message in ${frame.conversationId}: refreshing the inbox")
        // Only the frame's conversation id is used, and only for logging. A message in any
        // conversation refreshes the whole inbox.
        requestQuietRefresh()
    }

    /** A frame during a refresh in flight asks for exactly one more, since that answer may predate it. */
    private fun requestQuietRefresh() {
        // Worked case: with no refresh running, the flag is set and start is true. While a refresh
        // runs, quietRefreshAgain is set and start is false. If frames B and C both arrive during
        // refresh A, they set the same flag, so A's answer triggers exactly one follow-up.
        val start = synchronized(refreshLock) {
            if (quietRefreshInFlight) quietRefreshAgain = true
            !quietRefreshInFlight.also { quietRefreshInFlight = true }
        }
        if (!start) return
        val businessId = businessId()
        // The inbox kind is fixed from the config when the refresh starts.
        scope.launch { runRefreshInboxQuietly(if (businessId.isBlank()) InboxQuery.ForUser else InboxQuery.ForBusiness(businessId)) }
    }

    internal suspend fun runRefreshInboxQuietly(query: InboxQuery) {
        try {
            // The in-flight flag is cleared first so that the follow-up requestQuietRefresh at the
            // end of this callback can start. The again-flag is read and reset atomically, so each
            // pending request triggers one refresh.
            val onAnswer: (FetchConversationResponse?) -> Unit = { response ->
                synchronized(refreshLock) { quietRefreshInFlight = false }
                if (response != null) {
                    // Unread counts are merged even when the page is empty.
                    repository.mergeUnreadCounts(response.payload.map { it.id }, response.unreadCounts)

                    // Emit and persist only a non-empty page.
                    if (response.payload.isNotEmpty()) {
                        // Inside one coroutine the emit comes before the storage write, and
                        // neither blocks the network callback.
                        scope.launch {
                            emitMerged(response.payload)
                            ConversationDatabaseTable().insertAllSuspend(response.payload)
                        }
                    }
                }
                if (synchronized(refreshLock) { quietRefreshAgain.also { quietRefreshAgain = false } }) requestQuietRefresh()
            }

            // The when is exhaustive over the sealed InboxQuery, so a new query kind must be
            // handled here.
            when (query) {
                InboxQuery.ForUser -> ConversationNetwork.shared().retrieve(
                    FetchConversationRequest(
                        userId = currentUserId(),
                        paginationCursor = "",
                    ),
                    onAnswer,
                )
                is InboxQuery.ForBusiness -> ConversationNetwork.shared().retrieve(
                    FetchBusinessConversationRequest(
                        businessId = query.businessId,
                        paginationCursor = "",
                    ),
                    onAnswer,
                )
            }
        } catch (cancellation: CancellationException) {
            // The flag is cleared before rethrowing, so later frames can still start a refresh
            // after a cancelled one.
            synchronized(refreshLock) { quietRefreshInFlight = false }
            throw cancellation
        } catch (exception: Exception) {
            // A failure clears only the in-flight flag. A set quietRefreshAgain stays set and is
            // acted on after the next answered refresh.
            synchronized(refreshLock) { quietRefreshInFlight = false }
            SeldaroLogger.e(TAG, "live inbox refresh failed", exception)
        }

    }

    /**
     * Merges [conversations] into the inbox by id and emits it newest activity first. A row never
     * replaces one that was updated later.
     */
    internal fun emitMerged(conversations: List<Conversation>) {
        // Merging never removes a row, so conversations absent from the input stay in the inbox.
        synchronized(mergeLock) {
            val merged = repository.allConversations.value.associateBy { it.id }.toMutableMap()
            conversations.filter { it.id.isNotBlank() }.forEach { incoming ->
                val existing = merged[incoming.id]
                // An incoming row replaces the existing one unless ChatTime.isLater reports the
                // existing updatedAt as later. Rows with a blank id were filtered out above.
                if (existing == null || !ChatTime.isLater(existing.updatedAt, incoming.updatedAt)) merged[incoming.id] = incoming
            }
            // The merged rows are sorted by ConversationHandler's sortByLastActivity and copied
            // into a new ArrayList before the emit, still under the lock.
            repository.emitAllConversationsNow(ArrayList(ConversationHandler.shared().sortByLastActivity(merged.values.toList())))
        }
    }

    /** Shows [conversation] in the inbox and stores it. */
    internal fun surface(conversation: Conversation) {
        // The row shows at once, while the storage write runs in the background.
        emitMerged(listOf(conversation))
        scope.launch { ConversationDatabaseTable().insertAllSuspend(listOf(conversation)) }
    }

    /**
     * Persists a conversation and reloads the list from storage.
     */
    fun insertAndLoad(conversation: Conversation) {
        // The insert runs here before loadFromStorage is called. loadFromStorage only merges rows
        // that include the signed-in user.
        ConversationDatabaseTable().insert(conversation)
        loadFromStorage()
    }

    /** Merges the signed-in user's stored conversations into the inbox. */
    internal fun loadFromStorage() {
        // The user id is read once before the launch, and the storage callback filters by that
        // value.
        val userId = currentUserId()
        scope.launch {
            runCatching {
                // Stored rows pass through includes, so rows that neither belong to nor list the
                // signed-in user are dropped before the merge.
                ConversationDatabaseTable().retrieve(userId) { data -> emitMerged(data.filter { it.includes(userId) }) }
            }.onFailure { SeldaroLogger.e(TAG, "Failed to load conversations from storage", it) }
        }
    }

    /** Opens the 1:1 conversation of the signed-in user with [userId], creating it on first use. */
    fun createConversation(userId: String, businessId: String, callBack: (Conversation?) -> Unit) {
        val me = currentUserId()
        // For example, with me "u1" and userId "u2", participants becomes "u1,u2" with isGroup 0.
        val request = CreateConversationRequest(userId = me, participants = "$me,$userId", isGroup = 0, businessId = businessId)
        scope.launch {
            fun onCreated(response: CreateConversationResponse?) {
                SeldaroLogger.d(TAG, "createConversation: response received")
                val convo = response?.payload
                if (convo != null) {
                    surface(convo)
                }
                // A null response or payload reaches the callback as null without setting _error,
                // unlike getOrCreateDirect.
                callBack(convo)
            }
            try {
                ConversationNetwork.shared()
                    .createConversation(request, onResult = { onCreated(it) })
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "Failed to create conversation", e)
                // A thrown failure is only logged and reported as null, and _error stays
                // unchanged.
                callBack(null)
            }
        }
    }

    /** Creates a group conversation of the signed-in user with [participantIds], named [groupName]. */
    fun createGroupConversation(participantIds: List<String>, groupName: String, callBack: (Conversation?) -> Unit) {
        val me = currentUserId()
        // Adding me and applying distinct lists the signed-in user exactly once. For example, me
        // "u1" with ids ["u2","u1"] gives "u1,u2".
        val request = CreateConversationRequest(
            userId = me,
            participants = (listOf(me) + participantIds).distinct().joinToString(","),
            isGroup = 1,
            groupName = groupName,
            businessId = businessId(),
        )
        scope.launch {
            fun onCreated(response: CreateConversationResponse?) {
                val convo = response?.payload
                if (convo == null) {
                    SeldaroLogger.e(TAG, "createGroupConversation: null response or payload")
                } else {
                    surface(convo)
                }
                callBack(convo)
            }
            try {
                ConversationNetwork.shared().createConversation(request, onResult = { onCreated(it) })
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "Failed to create group conversation", e)
                callBack(null)
            }
        }
    }

    /** Gets or creates the 1:1 conversation with [otherUserId]. */
    fun getOrCreateDirect(otherUserId: String, callBack: (Conversation?) -> Unit) {
        // Loading is started before the launch and stopped in the response callback and in the
        // catch.
        startLoading()
        scope.launch {
            fun onResponse(response: CreateConversationResponse?) {
                stopLoading()
                val convo = response?.payload
                if (convo != null) {
                    surface(convo)
                } else {
                    SeldaroLogger.e(TAG, "getOrCreateDirect: no conversation for peer=$otherUserId")
                    // Only a missing payload publishes this error. A thrown failure below only
                    // logs.
                    _error.value = "Failed to open conversation"
                }
                callBack(convo)
            }
            try {
                ConversationNetwork.shared().getOrCreateDirect(
                    request = DirectConversationRequest(
                        otherUserId = otherUserId,
                    ),
                    onResult = { onResponse(it) }
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "Failed to get or create a direct conversation", e)
                stopLoading()
                callBack(null)
            }
        }
    }

    /**
     * Opens the 1:1 conversation with [otherUserId] within the gathering [gatheringId].
     */
    fun openDirectConversation(otherUserId: String, gatheringId: String, callBack: (Conversation?) -> Unit) {
        // Unlike getOrCreateDirect, this request carries the gathering id, which scopes the 1:1
        // conversation to that gathering.
        val request = DirectConversationRequest(otherUserId = otherUserId, gatheringId = gatheringId)
        startLoading()
        scope.launch {
            fun onResponse(response: CreateConversationResponse?) {
                stopLoading()
                val convo = response?.payload
                if (convo != null) {
                    surface(convo)
                } else {
                    SeldaroLogger.e(TAG, "openDirectConversation: null payload for peer=$otherUserId gathering=$gatheringId")
                    _error.value = "Failed to open conversation"
                }
                callBack(convo)
            }
            try {
                ConversationNetwork.shared().getOrCreateDirect(request, onResult = { onResponse(it) })
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "Failed to open direct conversation", e)
                stopLoading()
                callBack(null)
            }
        }
    }

    /**
     * Asks the network for the gathering's conversation, sending groupName and participants as
     * given. Here participants is already a joined string, unlike createGroupConversation. The
     * result follows the same surface-or-error-then-callback pattern as the other openers.
     */
    fun openGatheringConversation(gatheringId: String, groupName: String, participants: String, callBack: (Conversation?) -> Unit) {
        startLoading()
        scope.launch {
            runOpenGatheringConversation(GatheringConversationRequest(gatheringId, groupName, participants), callBack, gatheringId)
        }
    }

    /**
     * gatheringId is passed separately, and only for the log line.
     */
    private suspend fun runOpenGatheringConversation(request: GatheringConversationRequest, callBack: (Conversation?) -> Unit, gatheringId: String) {
        try {
            ConversationNetwork.shared()
                .getOrCreateForGathering(request) { response ->
                    stopLoading()
                    val conversation = response?.payload

                    if (conversation != null) {
                        surface(conversation)
                    } else {
                        SeldaroLogger.e(
                            TAG,
                            "openGatheringConversation: null payload for gathering=$gatheringId",
                        )

                        _error.value = "Failed to open group chat"
                    }

                    callBack(conversation)
                }
        } catch (exception: Exception) {

            if (exception is CancellationException)
                throw exception

            SeldaroLogger.e(TAG, "Failed to open gathering conversation", exception)
            stopLoading()
            callBack(null)
        }

    }

    /** Opens (creating on first use) the channel of project [projectId]; the signed-in user joins it. */
    fun openProjectChannel(projectId: String, groupName: String, callBack: (Conversation?) -> Unit) {
        val me = currentUserId()
        // The only participant sent is the signed-in user. projectId marks the request as that
        // project's channel and is checked against the answer.
        val request = CreateConversationRequest(userId = me, participants = me, isGroup = 1, groupName = groupName, businessId = businessId(), projectId = projectId)
        startLoading()
        scope.launch { runOpenProjectChannel(request, callBack, projectId) }
    }

    private suspend fun runOpenProjectChannel(request: CreateConversationRequest, callBack: (Conversation?) -> Unit, projectId: String) {
        try {
            ConversationNetwork.shared()
                .createConversation(request) { response ->
                    stopLoading()

                    // Trust the channel only when the server echoes the
                    // project we asked for.
                    val channel = response?.payload
                        ?.takeIf { it.projectId == projectId }

                    // Worked case: asking for "p1" while the server returns projectId "p2" makes
                    // channel null, logs a warning, leaves _error unchanged and calls back with
                    // null. Only a missing payload publishes the error.
                    if (channel != null) {
                        surface(channel)
                    } else if (response?.payload != null) {
                        SeldaroLogger.w(
                            TAG,
                            "openProjectChannel: the server returned a conversation that is not project $projectId's channel",
                        )
                    } else {
                        SeldaroLogger.e(
                            TAG,
                            "openProjectChannel: no channel for project $projectId",
                        )

                        _error.value = "Failed to open project chat"
                    }

                    callBack(channel)
                }
        } catch (exception: Exception) {

            if (exception is CancellationException)
                throw exception

            SeldaroLogger.e(TAG, "Failed to open a project channel", exception)
            stopLoading()
            callBack(null)
        }

    }

    /**
     * Falls back to "" when AuthHandler throws. Requests then carry a blank user id, and includes
     * matches no stored row.
     */
    internal fun currentUserId(): String = runCatching { AuthHandler.shared().userId }.getOrDefault("")

    /**
     * Falls back to "" when the config is unavailable, which routes retrieve and quiet refreshes
     * to the user's inbox.
     */
    private fun businessId(): String = runCatching { SeldaroCommunication.shared().config.businessId }.getOrDefault("")
}
