package com.seldaro.communication.message.viewModel.legacy

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.message.handler.MessageHandler
import com.seldaro.communication.message.model.MessageContentType
import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.communication.message.repository.MessageRepository
import com.seldaro.communication.message.viewModel.legacy.deleteMessage as deleteRemote
import com.seldaro.communication.message.viewModel.legacy.loadFromStorage as loadStored
import com.seldaro.communication.message.viewModel.legacy.markConversationRead as markReadRemote
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.media.MediaHandler
import com.seldaro.media.UploadResult
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import com.seldaro.storage.table.chat.message.MessageDatabaseTable
import io.ktor.util.decodeBase64Bytes
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MessageViewModel : AppViewModel() {

    val repository: MessageRepository = MessageHandler.shared().repository

    val allMessages: StateFlow<ArrayList<Message>> get() = repository.allMessages

    val message: StateFlow<Message?> get() = repository.message

    val editMessage: StateFlow<Message?> get() = repository.editMessage

    /** Older-page pagination state (per-conversation). */
    internal val loadingOlder: MutableSet<String> = mutableSetOf()
    internal val exhaustedOlder: MutableSet<String> = mutableSetOf()

    /**
     * Falls back to 50 when the config can't be read or gives a size of zero or less.
     */
    private fun pageSize(): Int =
        runCatching { SeldaroCommunication.shared().config.messagePageSize }
            .getOrNull()?.takeIf { it > 0 } ?: 50

    internal val pendingMutex = Mutex()
    internal val pendingMessages = mutableMapOf<String, CreateMessageRequest>()

    private fun evictOldestPending() {
        while (pendingMessages.size > MAX_PENDING_MESSAGES) {
            // mutableMapOf keeps insertion order, so the first key is the oldest queued send.
            // Anything evicted past MAX_PENDING_MESSAGES is never retried on reconnect.
            val oldest = pendingMessages.keys.firstOrNull() ?: break
            pendingMessages.remove(oldest)
        }
    }

    /** One idempotency key per outbound send (reused on pending retry). */
    internal fun idempotencyKeyFor(request: CreateMessageRequest): String =
        IdempotencyKey.forRequest(
            operation = "createMessage",
            clientId = request.clientMessageId,
            serverId = request.messageId.toString(),
            userId = request.userId
        )

    /**
     * Volatile so a write from one thread is visible to readers on others.
     */
    @Volatile
    private var activeConversationId: String = ""

    /** Mirrors the socket reconnect callback held by [CommunicationSocket.onReconnected]. */
    private val onReconnectedHandler: () -> Unit = { retryPendingMessages() }

    init {
        // [CommunicationSocket] holds a single reconnect slot; assigning it here
        // replaces any previous handler. `onCleared()` releases it during cleanup.
        CommunicationSocket.shared().onReconnected = onReconnectedHandler
    }

    override fun onCleared() {
        // Only clear the slot if it still points to us.
        val socket = CommunicationSocket.shared()
        // Compare by identity so a view model created later, which has put its own handler in the
        // slot, does not lose it when this one is cleared.
        if (socket.onReconnected === onReconnectedHandler) {
            socket.onReconnected = null
        }
        super.onCleared()
    }

    override fun changeSearchQuery(value: String) {
        scope.launch {
            repository.emitSearchQuery(value)
        }
        performSearch(value)
    }

    override fun performSearch(value: String) {
        // Both sides are lowercased for a case-insensitive match. The stored thread is merged back
        // first, so a shorter or cleared query brings back what an earlier search hid.
        val query = value.lowercase()
        scope.launch {
            val conversationId = activeConversationId
            if (conversationId.isNotBlank()) {
                emitMergedForConversation(conversationId, MessageDatabaseTable().retrieveSuspend(conversationId))
            }
            repository.emitAllMessages(
                repository.allMessages.value
                    .filter { it.content.lowercase().contains(query) } as ArrayList<Message>
            )
        }
    }

    fun selectMessage(message: Message?) {
        this.repository.selectMessage(message)
    }

    fun editMessage(message: Message?) {
        repository.setEditMessage(message)
    }

    /** Reloads the conversation being viewed when a new message arrives for it. */
    fun onNewMessageReceived(conversationId: String) {
        // A message for another conversation leaves the active one and its shown list in place.
        if (conversationId == activeConversationId) retrieve(conversationId)
    }

    fun create(
        conversationId: String,
        content: String,
        callBack: (Message?) -> Unit
    ) {
        val request = CreateMessageRequest(
            AuthHandler.shared().userId,
            conversationId,
            Clock.System.now().epochSeconds,
            content,
            MessageContentType.TEXT,
            IdempotencyKey.fresh()
        )
        // Keyed by the fresh client id, so two sends within the same second stay apart.
        val pendingId = request.clientMessageId
        val idempotencyKey = idempotencyKeyFor(request)

        SeldaroLogger.d("MessageViewModel", "create: queued clientMessageId=$pendingId for conversationId=$conversationId")

        scope.launch {
            pendingMutex.withLock {
                // The request is queued before the network call so a reconnect can resend it. It
                // leaves the map only when a payload comes back, so null responses and thrown
                // exceptions both stay pending.
                pendingMessages[pendingId] = request
                evictOldestPending()
            }

            try {
                MessageNetwork.shared().createMessage(request, idempotencyKey) { response ->
                    val created = response?.payload
                    if (created != null) {
                        // The response callback is a plain lambda and withLock suspends, so
                        // removal has to run in its own coroutine.
                        scope.launch { pendingMutex.withLock { pendingMessages.remove(pendingId) } }
                        scope.launch { emitLoadedMessages(conversationId, listOf(created)) }
                        MessageDatabaseTable().insert(created) {
                            // Reload from the local cache once the row is stored so the list shows
                            // the saved message.
                            loadFromStorage(conversationId)
                        }
                    } else {
                        SeldaroLogger.e("MessageViewModel", "create: null response for conversationId=$conversationId, clientMessageId=$pendingId — will retry on reconnect")
                    }
                    // Runs on both outcomes. A null result means the send is still pending.
                    callBack(response?.payload)
                }
            } catch (e: Exception) {
                // On the JVM this is the coroutine cancellation type, so rethrowing lets
                // cancellation propagate instead of being reported as a failed send.
                if (e is CancellationException) throw e
                SeldaroLogger.e("MessageViewModel", "Failed to create message", e)
                callBack(null)
            }
        }
    }

    /**
     * Uploads a media file via the media handler, then posts the resulting
     * `fileUrl` as a message to the chat.
     *
     * File name + MIME type are supplied directly by the caller, so no MIME
     * type has to be inferred from the file extension.
     *
     * @param conversationId Target conversation.
     * @param contentType    Message content type.
     * @param bytes          Raw bytes of the picked file.
     * @param mimeType       MIME type from the picker (e.g. image/jpeg).
     * @param fileName       Original file name with extension from the picker.
     * @param businessId     Business id passed to the upload.
     * @param caption        Optional caption appended to the message body.
     * @param callBack       Called with the persisted Message (or null on failure).
     */
    fun sendMedia(
        conversationId: String,
        contentType: String,
        bytes: ByteArray,
        mimeType: String,
        fileName: String,
        businessId: String = "",
        caption: String = "",
        callBack: (Message?) -> Unit
    ) {
        val userId = AuthHandler.shared().userId
        // Captured before the upload starts and used as the message's messageId, so it is also an
        // input to its idempotency key.
        val unixTime = Clock.System.now().epochSeconds

        // Every path after this calls stopLoading once: blank URL, upload error, or the create
        // response or exception in createMediaMessage.
        startLoading()
        SeldaroLogger.d("MessageViewModel", "sendMedia: uploading \"$fileName\" ($mimeType) to $conversationId")

        MediaHandler.shared().upload(
            bytes,
            mimeType,
            MediaScope.MESSAGE,
            conversationId,
            MediaCategory.ATTACHMENT,
            conversationId,
            userId,
            businessId
        ) { result ->
            when (result) {
                is UploadResult.Success -> {
                    val fileUrl = result.mediaFile.fileUrl
                    // A successful upload with a blank URL counts as a failure and no message is
                    // created.
                    if (fileUrl.isBlank()) {
                        stopLoading()
                        SeldaroLogger.e("MessageViewModel", "sendMedia: empty fileUrl after R2 upload ($conversationId)")
                        callBack(null)
                    } else {
                        createMediaMessage(
                            conversationId = conversationId,
                            contentType = contentType,
                            fileUrl = fileUrl,
                            caption = caption,
                            messageId = unixTime,
                            userId = userId,
                            callBack = callBack
                        )
                    }
                }

                is UploadResult.Error -> {
                    stopLoading()
                    SeldaroLogger.e("MessageViewModel", "sendMedia: R2 upload failed ($conversationId): ${result.message}")
                    callBack(null)
                }
            }
        }
    }

    /**
     * Convenience overload that accepts base64. Decodes to [ByteArray] via
     * Ktor's [decodeBase64Bytes] and resolves a MIME type from the file name,
     * then defers to the byte-based [sendMedia] above.
     */
    @Deprecated("Pass raw bytes + mimeType from the picker instead of base64")
    fun sendMedia(
        conversationId: String,
        contentType: String,
        fileBase64: String,
        fileName: String,
        businessId: String = "",
        caption: String = "",
        callBack: (Message?) -> Unit
    ) {
        val bytes = runCatching { fileBase64.decodeBase64Bytes() }.getOrNull()
        // Undecodable or empty input fails before loading starts, so no stopLoading is owed.
        if (bytes == null || bytes.isEmpty()) {
            SeldaroLogger.e("MessageViewModel", "sendMedia: could not decode base64 for $fileName")
            callBack(null)
            return
        }

        // The MIME type comes from the extension, case-insensitively. "photo.PNG" gives image/png,
        // while an unknown or missing extension falls back to image/jpeg.
        sendMedia(
            conversationId = conversationId,
            contentType = contentType,
            bytes = bytes,
            mimeType = fileName.mimeTypeForFileName(),
            fileName = fileName,
            businessId = businessId,
            caption = caption,
            callBack = callBack
        )
    }

    private fun createMediaMessage(
        conversationId: String,
        contentType: String,
        fileUrl: String,
        caption: String,
        messageId: Long,
        userId: String,
        callBack: (Message?) -> Unit
    ) {
        // The caption goes on a new line after the URL. For example, fileUrl "u" and caption "hi"
        // give "u\nhi", and a blank caption leaves just "u".
        val messageContent = if (caption.isNotBlank()) "$fileUrl\n$caption" else fileUrl
        val createRequest = CreateMessageRequest(
            userId = userId,
            conversationId = conversationId,
            messageId = messageId,
            content = messageContent,
            contentType = contentType,
            clientMessageId = IdempotencyKey.fresh()
        )

        // Media sends are never added to pendingMessages, so a failed media message is not resent
        // on reconnect.
        scope.launch {
            val idempotencyKey = idempotencyKeyFor(createRequest)
            val pendingId = createRequest.clientMessageId
            try {
                MessageNetwork.shared().createMessage(createRequest, idempotencyKey) { response ->
                    val created = response?.payload
                    if (created != null) {
                        scope.launch { pendingMutex.withLock { pendingMessages.remove(pendingId) } }
                        SeldaroLogger.d("MessageViewModel", "sendMedia: message created id=${created.id}")
                        scope.launch { emitLoadedMessages(conversationId, listOf(created)) }
                        MessageDatabaseTable().insert(created) { loadFromStorage(conversationId) }
                    } else {
                        SeldaroLogger.e("MessageViewModel", "sendMedia: null response for message creation ($conversationId)")
                    }
                    stopLoading()
                    callBack(response?.payload)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("MessageViewModel", "sendMedia: exception creating message", e)
                stopLoading()
                callBack(null)
            }
        }
    }

    /**
     * Best-effort MIME type inference from a file name's extension.
     * Only used by the legacy base64 overload — the byte-based path
     * accepts an explicit `mimeType` from the picker.
     */
    private fun String.mimeTypeForFileName(): String =
        when (substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            "webm" -> "video/webm"
            "heic" -> "image/heic"
            "heif" -> "image/heif"
            "pdf" -> "application/pdf"
            else -> "image/jpeg"
        }

    /**
     * Load messages for a conversation: local cache first, then one
     * server fetch of the latest page. History above that page
     * is loaded via [loadOlder].
     *
     * [onSettled] runs after the server fetch completes.
     */
    fun retrieve(conversationId: String, onSettled: (() -> Unit)? = null) {
        activeConversationId = conversationId
        // Narrow synchronously so messages of the previously shown conversation are gone before
        // the cached rows for this one are loaded.
        narrowAllMessagesTo(conversationId)
        loadFromStorage(conversationId)

        startLoading()

        // A refresh re-enables paging for this conversation even if an earlier loadOlder reached
        // the end.
        exhaustedOlder.remove(conversationId)
        val userId = AuthHandler.shared().userId
        // An empty nextPage with no beforeMessageId asks for the newest page.
        val request = FetchMessageRequest(
            userId = userId,
            conversationId = conversationId,
            nextPage = "",
            beforeMessageId = null,
            limit = pageSize()
        )
        scope.launch {
            fetchMessages(request, onFinished = onSettled, conversationId = conversationId)
        }
    }

    /** Fetch the next older page using the oldest loaded [Message.messageId]. */
    fun loadOlder(conversationId: String) {
        if (conversationId.isBlank()) return
        if (conversationId in loadingOlder || conversationId in exhaustedOlder) return

        // Paging is anchored on the smallest loaded messageId. With nothing loaded for the
        // conversation there is no anchor and nothing is fetched.
        val oldest = repository.allMessages.value
            .filter { it.conversationId == conversationId }
            .minByOrNull { it.messageId }
            ?.messageId
            ?: return

        // Marked before the coroutine starts so a second call for the same conversation stops at
        // the guard above.
        loadingOlder.add(conversationId)
        val userId = AuthHandler.shared().userId
        val request = FetchMessageRequest(
            userId = userId,
            conversationId = conversationId,
            nextPage = "",
            beforeMessageId = oldest,
            limit = pageSize()
        )
        scope.launch {
            fetchOlder(request, conversationId = conversationId)
        }
    }

    /**
     * Mark a conversation read. Call when the thread becomes active/foreground,
     * and pass [upToMessageId] when the user reaches the latest (or a viewed)
     * incoming message.
     */
    fun markConversationRead(conversationId: String, upToMessageId: Long? = null) {
        if (conversationId.isBlank()) return
        scope.launch {
            markReadRemote(conversationId, upToMessageId)
        }
    }

    internal fun narrowAllMessagesTo(conversationId: String) {
        val narrowed = repository.allMessages.value.filterTo(ArrayList()) {
            it.conversationId == conversationId
        }
        repository.emitAllMessagesNow(narrowed)
    }

    fun delete(id: String) {
        scope.launch {
            deleteRemote(id)
        }
    }

    /**
     * Called when the socket reconnects; retries all messages that
     * are still pending.
     */
    private fun retryPendingMessages() {
        scope.launch {
            // Snapshot under the lock and send outside it, so new sends and removals are not
            // blocked for the whole retry loop.
            val snapshot = pendingMutex.withLock { pendingMessages.values.toList() }
            if (snapshot.isEmpty()) return@launch

            SeldaroLogger.d("MessageViewModel", "retryPendingMessages: retrying ${snapshot.size} pending message(s)")
            snapshot.forEach { request ->
                val pendingId = request.clientMessageId
                // The key is built from the same request fields as the first attempt.
                val idempotencyKey = idempotencyKeyFor(request)
                try {
                    MessageNetwork.shared().createMessage(request, idempotencyKey) { response ->
                        val payload = response?.payload
                        if (payload != null) {
                            scope.launch { pendingMutex.withLock { pendingMessages.remove(pendingId) } }
                            SeldaroLogger.d("MessageViewModel", "retryPendingMessages: confirmed clientMessageId=$pendingId")
                            val convId = request.conversationId
                            // A confirmed retry is written only to the local table and is not
                            // passed to emitLoadedMessages.
                            MessageDatabaseTable().insert(payload) { loadFromStorage(convId) }
                        } else {
                            SeldaroLogger.w("MessageViewModel", "retryPendingMessages: retry still failed for clientMessageId=$pendingId")
                        }
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    SeldaroLogger.e("MessageViewModel", "Failed to retry pending message $pendingId", e)
                }
            }
        }
    }

    // Loads whatever is in the local cache now (not the server).
    protected fun loadFromStorage(conversationId: String) {
        scope.launch {
            loadStored(conversationId)
        }
    }

    /**
     * Merge [incoming] with currently loaded messages for [conversationId]
     * and emit newest first. Entries are deduplicated by id, with [incoming]
     * taking precedence.
     */
    internal suspend fun emitMergedForConversation(conversationId: String, incoming: List<Message>) {
        // Insertion-ordered map keyed by id. Loaded rows go in first, then incoming rows overwrite
        // matching ids.
        val byId = linkedMapOf<String, Message>()
        repository.allMessages.value
            .filter { it.conversationId == conversationId }
            .forEach { byId[it.id] = it }

        // Incoming rows with a blank conversationId are taken as belonging to this conversation.
        // Rows for other conversations are dropped.
        incoming
            .filter { it.conversationId.isBlank() || it.conversationId == conversationId }
            .forEach { byId[it.id] = it }

        // Newest first by messageId. Loaded a(5) and b(3) plus incoming b(3) and c(7) emit c, a,
        // then the incoming b. The emitted list holds only this conversation.
        val merged = byId.values.sortedByDescending { it.messageId }
        repository.emitAllMessages(ArrayList(merged))
    }

    companion object {
        private const val MAX_PENDING_MESSAGES = 100
    }
}
