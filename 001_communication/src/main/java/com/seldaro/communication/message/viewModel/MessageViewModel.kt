/*
 * View model for one chat thread at a time. It keeps the repository's message list narrowed to the
 * active conversation and merges into it network pages, locally stored rows and realtime socket
 * frames. It also tracks outgoing text sends as pending entries until the server confirms them.
 * retrieve narrows the list, loads stored rows and fetches the newest page. Every merge goes
 * through emitMergedForConversation while threadMutex is held, and the local store is written
 * after the mutex is released. stateLock guards the paging, refresh, dropped-id and confirmation
 * bookkeeping, and pendingLock guards the pending maps that feed the pending flow.
 */
package com.seldaro.communication.message.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.conversation.repository.ConversationRepository
import com.seldaro.communication.message.handler.MessageHandler
import com.seldaro.communication.message.model.MessageOrdering
import com.seldaro.communication.message.model.PendingMessage
import com.seldaro.communication.message.model.PendingMessageState
import com.seldaro.communication.message.network.DeleteMessageRequest
import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.communication.message.repository.DatabaseMessageLocalStore
import com.seldaro.communication.message.repository.MessageLocalStore
import com.seldaro.communication.message.repository.MessageRepository
import com.seldaro.communication.realtime.ChatFrames
import com.seldaro.communication.realtime.ChatTime
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.extension.preserveBaseExact
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.media.MediaHandler
import com.seldaro.media.UploadResult
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import io.ktor.util.decodeBase64Bytes
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform

@OptIn(ExperimentalTime::class)
class MessageViewModel : AppViewModel() {
  companion object {
    private const val TAG = "MessageViewModel"
    /**
     * Cap on pending sends; addPending evicts the oldest FAILED entry first and otherwise the
     * oldest entry of any state.
     */
    private const val MAX_PENDING_MESSAGES = 100
    /**
     * Cap shared by droppedIds and confirmedAt; both are trimmed from their oldest insertion.
     */
    private const val MAX_TRACKED_IDS = 500
  }

  val repository = MessageHandler.shared().repository

  /**
   * Guards the sets, droppedIds, confirmedAt and sequence below; it is taken only in short blocks
   * that never suspend.
   */
  private val stateLock = Any()
  /**
   * Conversations with an older-page fetch in flight, and conversations whose last older page came
   * back short; retrieve clears the latter so paging can resume.
   */
  private val loadingOlder = mutableSetOf<String>()
  private val exhaustedOlder = mutableSetOf<String>()
  /**
   * refreshing marks a newest-page refresh in flight; refreshAgain records that one more refresh
   * is owed once it ends.
   */
  private val refreshing = mutableSetOf<String>()
  private val refreshAgain = mutableSetOf<String>()
  /**
   * Ids removed locally. Merges filter them out so a late page or stored row cannot bring them
   * back, until a fresh newest page returns the id again.
   */
  private val droppedIds = linkedSetOf<String>()
  /**
   * Id to the sequence value at its last confirmation; insertion order runs from least to most
   * recently confirmed.
   */
  private val confirmedAt = linkedMapOf<String, Long>()
  /**
   * One counter feeds both fetch start stamps and confirmation stamps, so the two can be compared.
   */
  private var sequence = 0L

  /**
   * Serialises the read, merge and emit of allMessages across coroutines, so one merge cannot
   * overwrite another's result.
   */
  private val threadMutex = Mutex()
  private val pendingLock = Any()
  /**
   * Keyed by clientMessageId in insertion order, so the first key is the oldest send;
   * pendingStates is always changed together with it.
   */
  private val pendingRequests = linkedMapOf<String, CreateMessageRequest>()
  private val pendingStates = hashMapOf<String, PendingMessageState>()

  private val _pending = MutableStateFlow<List<PendingMessage>>(emptyList())
  val pending: StateFlow<List<PendingMessage>> = _pending.asStateFlow()

  /**
   * Source of the epoch-second messageId given to new sends.
   */
  internal var clock: Clock = Clock.System
  internal var localStore: MessageLocalStore = DatabaseMessageLocalStore()

  /**
   * Written by retrieve on the caller's thread and read inside coroutines; while blank, merges for
   * any conversation are accepted.
   */
  @Volatile
  private var activeConversationId = ""

  val allMessages: StateFlow<ArrayList<Message>>
    get() = repository.allMessages

  val message: StateFlow<Message?>
    get() = repository.message

  val editMessage: StateFlow<Message?>
    get() = repository.editMessage

  /**
   * Kept in a field so onCleared can check by identity that the socket still holds this instance's
   * handler.
   */
  private val onReconnectedHandler: () -> Unit = { retryPendingMessages() }

  init {
    // A reconnect retries failed sends; realtime frames drive refreshes, read receipts and deletes.
    val socket = runCatching { CommunicationSocket.shared() }.getOrNull()
    socket?.onReconnected = onReconnectedHandler
    if (socket != null) {
      scope.launch { socket.events.collect { (event, payload) -> onRealtimeFrame(event, payload ?: "") } }
    }
  }

  /** Page size from the communication config; falls back to 50 when unset or not positive. */
  private fun pageSize(): Int =
    runCatching { SeldaroCommunication.shared().config.messagePageSize }.getOrNull()?.takeIf { it > 0 } ?: 50

  public override fun onCleared() {
    // Detaches only if the handler is still this one; a handler set later by another owner is left
    // in place.
    runCatching { CommunicationSocket.shared() }.getOrNull()?.let { socket ->
      if (socket.onReconnected === onReconnectedHandler) socket.onReconnected = null
    }
    // Releases the active-conversation mark set by retrieve.
    conversationRepository()?.clearActiveConversation(activeConversationId)
    super.onCleared()
  }

  override fun changeSearchQuery(value: String) {
    // The query is stored for the UI, and filtering starts at once without waiting for that emit.
    scope.launch { repository.emitSearchQuery(value) }
    performSearch(value)
  }

  /**
   * Search messages by text query
   * @param value         user query
   */
  override fun performSearch(value: String) {
    // The query is lowercased once, and each message's content is lowercased for the comparison.
    val query = value.lowercase()
    scope.launch {
      threadMutex.withLock {
        // The stored thread is merged back first, so a shorter or cleared query brings back what an
        // earlier search hid. Matching is case-insensitive.
        val conversationId = activeConversationId
        // Example: searching "hi" hides non-matching rows; a later search for "" first restores
        // the stored rows, and then contains("") keeps every row.
        if (conversationId.isNotBlank()) emitMergedForConversation(conversationId, localStore.load(conversationId))
        // With no active conversation, this filters whatever list is currently loaded.
        val matches = repository.allMessages.value.filter { it.content.lowercase().contains(query) }
        repository.emitAllMessages(ArrayList(matches))
      }
    }
  }

  fun selectMessage(message: Message?) {
    repository.selectMessage(message)
  }

  fun editMessage(message: Message?) {
    repository.setEditMessage(message)
  }

  /**
   * Reloads [conversationId] after a new message arrived for it.
   */
  fun onNewMessageReceived(conversationId: String) {
    // Runs the full retrieve path: narrow the list, reload storage and fetch the newest page.
    retrieve(conversationId)
  }

  @OptIn(ExperimentalTime::class)
  fun create(conversationId: String, content: String, callBack: (Message?) -> Unit) {
    // The same clientMessageId serves as the pending key and as the idempotency key on every
    // attempt of this request.
    val request = CreateMessageRequest(
      userId = currentUserId(),
      conversationId = conversationId,
      messageId = clock.now().epochSeconds,
      content = content,
      contentType = "TEXT",
      clientMessageId = IdempotencyKey.fresh()
    )
    // Queued as SENDING before any network work, so the pending flow shows the message at once.
    addPending(request)
    SeldaroLogger.d(
      TAG,
      "create: queued clientMessageId=${request.clientMessageId} for conversationId=$conversationId"
    )
    scope.launch { send(request, callBack) }
  }

  /** Re-sends a failed pending message. No-op when this id is not pending. */
  fun retry(clientMessageId: String) {
    // claimForRetry flips FAILED to SENDING under the lock, so two quick retry calls start only
    // one send.
    val request = claimForRetry(clientMessageId) ?: return
    scope.launch { send(request, null) }
  }

  private suspend fun send(request: CreateMessageRequest, callBack: ((Message?) -> Unit)?) {
    val id = request.clientMessageId
    try {
      MessageNetwork.shared().createMessage(request, idempotencyKey = id) {
        val payload = it?.payload
        if (payload != null) {
          // The pending entry goes before the merge, and the merge runs in its own coroutine under
          // threadMutex.
          removePending(id)
          scope.launch { confirmSent(request.conversationId, payload) }
        } else {
          // An unconfirmed send stays queued as FAILED, where retry or a reconnect can resend it.
          markPending(id, PendingMessageState.FAILED)
          SeldaroLogger.w(
            TAG,
            "create: not confirmed for clientMessageId=$id; it stays pending as FAILED"
          )
        }
        // The callback receives the server message on success and null otherwise.
        callBack?.invoke(payload)
      }
    } catch (e: Exception) {
      // Rethrown so that a cancelled scope does not mark the send FAILED.
      if (e is CancellationException) throw e
      markPending(id, PendingMessageState.FAILED)
      SeldaroLogger.e(TAG, "Failed to create message", e)
      callBack?.invoke(null)
    }
  }

  /**
   * Merge a server-confirmed message and emit it while holding [threadMutex], then persist it.
   */
  private suspend fun confirmSent(conversationId: String, created: Message) {
    threadMutex.withLock {
      // Stamping the id first stops an authoritative page that was requested earlier from evicting
      // this new row.
      noteConfirmed(listOf(created))
      emitMergedForConversation(conversationId, listOf(created))
    }
    // Written to storage only after the mutex is released.
    localStore.upsert(listOf(created))
  }

  /**
   * Send a message that carries media.
   *
   * The caller hands over the picked file's raw [bytes] and its [mimeType]:
   *
   *   1. [MediaHandler.upload] uploads the bytes to R2;
   *   2. on success the returned `fileUrl` becomes the message content (a URL string,
   *      never base64);
   *   3. [createMediaMessage] posts that content as a message with the given [contentType] and
   *      reports the outcome through [callBack].
   */
  @OptIn(ExperimentalTime::class)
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
    // User and messageId are captured before the upload, so the message carries the time of the
    // call, not the time the upload finished.
    val userId = currentUserId()
    val unixTime = clock.now().epochSeconds

    // Lift the busy flag while the upload runs.
    startLoading()
    SeldaroLogger.d(
      TAG,
      "sendMedia: uploading \"$fileName\" ($mimeType) to $conversationId"
    )

    MediaHandler.shared().upload(
      bytes = bytes,
      mimeType = mimeType,
      scope = MediaScope.MESSAGE,
      entityId = conversationId,
      category = MediaCategory.ATTACHMENT,
      conversationId = conversationId,
      userId = userId,
      businessId = businessId
    ) { result ->
      when (result) {
        is UploadResult.Success -> {
          val fileUrl = result.mediaFile.fileUrl
          // An upload that succeeds but returns a blank URL is reported to the caller as a
          // failure.
          if (fileUrl.isBlank()) {
            stopLoading()
            SeldaroLogger.e(TAG, "sendMedia: empty fileUrl after R2 upload ($conversationId)")
            callBack(null)
          } else {
            createMediaMessage(conversationId, contentType, fileUrl, caption, unixTime, userId, callBack)
          }
        }

        is UploadResult.Error -> {
          stopLoading()
          SeldaroLogger.e(TAG, "sendMedia: R2 upload failed ($conversationId): ${result.message}")
          callBack(null)
        }
      }
    }
  }

  /**
   * Legacy entry point for a file still carrying a base64 [fileBase64] body. Decodes it back to raw
   * bytes, derives the MIME type from [fileName] and runs the same pipeline as the byte overload.
   * Prefer the byte overload; a caller holding a picked file never needs to go through base64.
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
    // An undecodable or empty body fails at once, before any loading flag is raised.
    val bytes = runCatching { fileBase64.decodeBase64Bytes() }.getOrNull()
    if (bytes == null || bytes.isEmpty()) {
      SeldaroLogger.e(TAG, "sendMedia: could not decode base64 for an attachment")
      callBack(null)
      return
    }

    sendMedia(
      conversationId = conversationId,
      contentType = contentType,
      bytes = bytes,
      mimeType = mimeTypeForFileName(fileName),
      fileName = fileName,
      businessId = businessId,
      caption = caption,
      callBack = callBack
    )
  }

  /**
   * Creates the durable media message once the bytes are on R2, carrying the [fileUrl] as the
   * message content. Merges the confirmed message exactly like a text send.
   */
  @OptIn(ExperimentalTime::class)
  private fun createMediaMessage(
    conversationId: String,
    contentType: String,
    fileUrl: String,
    caption: String,
    messageId: Long,
    userId: String,
    callBack: (Message?) -> Unit
  ) {
    // Example: URL "u" with caption "hi" gives the content "u\nhi"; a blank caption gives just
    // "u".
    val messageContent = if (caption.isBlank()) fileUrl else "$fileUrl\n$caption"
    // Media sends are not added to the pending queue, so a failure is reported only through
    // callBack and is not resent on reconnect.
    val request = CreateMessageRequest(
      userId = userId,
      conversationId = conversationId,
      messageId = messageId,
      content = messageContent,
      contentType = contentType,
      clientMessageId = IdempotencyKey.fresh()
    )

    scope.launch {
      try {
        MessageNetwork.shared().createMessage(request, idempotencyKey = request.clientMessageId) {
          // The loading flag is cleared before the outcome is checked, so it drops on both success
          // and failure.
          stopLoading()
          val created = it?.payload
          if (created != null) {
            scope.launch { confirmSent(conversationId, created) }
          } else {
            SeldaroLogger.e(TAG, "Failed to send media message")
          }
          callBack(created)
        }
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        stopLoading()
        SeldaroLogger.e(TAG, "Failed to send media message", e)
        callBack(null)
      }
    }
  }

  /** Maps a file name extension to a MIME type for the upload pipeline. */
  private fun mimeTypeForFileName(fileName: String): String =
    when (fileName.substringAfterLast('.', "").lowercase()) {
      "png" -> "image/png"
      "webp" -> "image/webp"
      "gif" -> "image/gif"
      "heic" -> "image/heic"
      "heif" -> "image/heif"
      "mp4" -> "video/mp4"
      "mov" -> "video/quicktime"
      "webm" -> "video/webm"
      "pdf" -> "application/pdf"
      else -> "image/jpeg"
    }

  fun retrieve(conversationId: String, onSettled: (() -> Unit)? = null) {
    // Set synchronously first, so emitMergedForConversation rejects merges still arriving for the
    // previous thread.
    activeConversationId = conversationId
    conversationRepository()?.setActiveConversation(conversationId)
    // Narrowing runs before the storage load, so rows from other conversations never show under
    // this one.
    narrowAllMessagesTo(conversationId)
    loadFromStorage(conversationId)
    startLoading()
    // Reopening a thread allows paging further back even if it was exhausted before.
    synchronized(stateLock) { exhaustedOlder.remove(conversationId) }
    // onSettled runs after the newest page has been applied or has failed.
    fetchNewestPage(conversationId) {
      stopLoading()
      onSettled?.invoke()
    }
  }

  private fun fetchNewestPage(conversationId: String, onDone: () -> Unit) {
    // The limit is read once, because applyNewestPage compares the page size against this same
    // value.
    val limit = pageSize()
    // Taken before the request, so any confirmation stamped while it runs gets a larger value.
    val issuedAt = nextSequence()
    // The fourth argument is the cursor that loadOlder fills with its oldest messageId; null here
    // asks for no cursor.
    val request = FetchMessageRequest(currentUserId(), conversationId, "", null, limit)

    scope.launch {
      MessageNetwork.shared().retrieveAsync(request).fold(
        onSuccess = { response ->
          applyNewestPage(conversationId, response.payload, limit, authoritative = true, issuedAt)
          // The server just served us real messages for this thread, so clear
          // the unread dot.
          if (response.payload.isNotEmpty()) markConversationRead(conversationId)
        },
        onFailure = {
          SeldaroLogger.e(TAG, "Failed to retrieve messages from network", it)
        }
      )

      // Called once fold returns, whether the fetch succeeded or failed.
      onDone()
    }
  }

  /**
   * Insert a confirmed page under [threadMutex]. A full page never deletes rows older than its
   * oldest message; otherwise an authoritative page may evict only rows not confirmed after this
   * fetch started.
   */
  private suspend fun applyNewestPage(
    conversationId: String,
    page: List<Message>,
    limit: Int,
    authoritative: Boolean,
    issuedAt: Long
  ) {
    // Evicted ids are collected under the mutex but removed from storage only after it is
    // released.
    val deleted = mutableSetOf<String>()
    threadMutex.withLock {
      // An id the server returns again is no longer treated as dropped.
      synchronized(stateLock) { droppedIds.removeAll(page.mapTo(mutableSetOf()) { it.id }) }

      if (authoritative) {
        // Example: limit 50 and 50 rows with messageIds 101..150. A cached row 90 is kept, and a
        // cached row 120 missing from the page is evicted unless it was confirmed after issuedAt.
        // With a short page, every missing row is a candidate.
        val truncated = page.size >= limit
        val oldestFetched = if (truncated) page.minOfOrNull { it.messageId } else null

        // Candidates come from both memory and storage; duplicates collapse because only ids are
        // collected.
        val cached = (repository.allMessages.value.filter { it.conversationId == conversationId } +
          localStore.load(conversationId))
        val returnedIds = page.mapTo(mutableSetOf()) { it.id }
        deleted += cached.filter { message ->
          message.id !in returnedIds &&
            (oldestFetched == null || message.messageId > oldestFetched) &&
            !confirmedSince(message.id, issuedAt)
        }.mapTo(mutableSetOf()) { it.id }
      }

      if (deleted.isNotEmpty()) {
        // Evicted ids are remembered, so stored copies or later merges cannot restore them.
        remember(droppedIds, deleted)
        repository.removeMessages(deleted)
      }

      noteConfirmed(page)
      emitMergedForConversation(conversationId, page)
    }
    // New rows are upserted before the evicted ids are deleted.
    localStore.upsert(page)
    localStore.delete(deleted)
  }

  fun loadOlder(conversationId: String) {
    if (conversationId.isBlank()) return

    // Paging starts from the oldest loaded row in cursor order; with no rows loaded there is
    // nothing to page from.
    val oldest = repository.allMessages.value
      .filter { it.conversationId == conversationId }
      .minWithOrNull(MessageOrdering.serverCursorOrder) ?: return
    // Checking and claiming happen under one lock, so concurrent calls start at most one fetch per
    // conversation.
    val claimed = synchronized(stateLock) {
      conversationId !in loadingOlder &&
        conversationId !in exhaustedOlder &&
        loadingOlder.add(conversationId)
    }
    if (!claimed) return

    val request = FetchMessageRequest(
      currentUserId(),
      conversationId,
      "",
      oldest.messageId,
      pageSize(),
      oldest.id.takeIf { it.isNotBlank() }
    )
    scope.launch {
      MessageNetwork.shared().retrieveAsync(request).fold(
        onSuccess = { response ->
          val older = response.payload
          if (older.isNotEmpty()) {
            threadMutex.withLock {
              noteConfirmed(older)
              emitMergedForConversation(conversationId, older)
            }
            localStore.upsert(older)
          }
          if (older.size < (request.limit ?: 0)) synchronized(stateLock) { exhaustedOlder.add(conversationId) }
        },
        onFailure = { SeldaroLogger.e(TAG, "Failed to load older messages", it) }
      )
      // The in-flight claim is released after either outcome, so a failed fetch can be retried.
      synchronized(stateLock) { loadingOlder.remove(conversationId) }
    }
  }

  /** Marks [conversationId] as read, up to [upToMessageId] when given. */
  fun markConversationRead(conversationId: String, upToMessageId: Long? = null) {
    if (conversationId.isBlank()) return
    // Runs in the background; a missing conversation repository makes this a no-op.
    scope.launch { conversationRepository()?.markRead(conversationId, upToMessageId) }
  }

  /**
   * Narrows repository.allMessages to [conversationId].
   *
   * NOTE: deliberately synchronous, so it has run before retrieve() starts loading; it does not
   * take threadMutex.
   */
  internal fun narrowAllMessagesTo(conversationId: String) {
    // Rows from other conversations are discarded from the shared list.
    val filtered = repository.allMessages.value.filter { it.conversationId == conversationId }
    repository.emitAllMessagesNow(ArrayList(filtered))
  }

  /** Deletes a message. */
  fun delete(id: String) {
    scope.launch {
      MessageNetwork.shared().delete(DeleteMessageRequest(id)) { response ->
        if (response != null) {
          scope.launch { forget(id) }
        } else {
          SeldaroLogger.e(TAG, "delete: null response for id=$id")
        }
      }
    }
  }

  /** Locally removes [id]. Also called for the MESSAGE_DELETED frame. */
  private suspend fun forget(id: String) {
    threadMutex.withLock {
      // The id is remembered under the mutex, so no merge can restore it. A selection or edit that
      // points at it is cleared too.
      remember(droppedIds, listOf(id))
      repository.removeMessage(id)
      if (repository.message.value?.id == id) repository.selectMessage(null)
      if (repository.editMessage.value?.id == id) repository.setEditMessage(null)
    }
    localStore.delete(listOf(id))
  }

  /**
   * Unknown events are ignored. A parse or handling error is logged by exception class only, and
   * the collector keeps running.
   */
  private suspend fun onRealtimeFrame(event: String, payload: String) {
    try {
      when (event) {
        "NEW_MESSAGE" -> {
          val incoming = ChatFrames.newMessage(ChatFrames.parse(payload))
          // The socket echo of this client's own send clears its pending entry, even if the HTTP
          // callback has not arrived yet.
          if (incoming.clientMessageId.isNotBlank()) removePending(incoming.clientMessageId)
          // A frame without a conversation id counts as belonging to the active conversation;
          // frames for other conversations trigger no refresh.
          val conversation = incoming.conversationId.ifBlank { activeConversationId }
          if (conversation.isNotBlank() && conversation == activeConversationId) {
            requestRefresh(conversation)
          }
        }

        "MESSAGE_READ" -> {
          applyReadReceipt(ChatFrames.messageRead(ChatFrames.parse(payload)))
        }

        "MESSAGE_DELETED" -> {
          val deleted = ChatFrames.messageDeleted(ChatFrames.parse(payload))
          if (deleted.messageId.isNotBlank()) forget(deleted.messageId)
        }
      }
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      SeldaroLogger.e(TAG, "realtime $event handling failed: ${e::class.simpleName}")
    }
  }

  /**
   * Re-fetches the active conversation's newest page after a NEW_MESSAGE. Coalesced per
   * conversation: a frame arriving while a refresh is in flight schedules exactly one re-run
   * instead of spawning a fetch storm for a burst of messages.
   */
  private fun requestRefresh(conversationId: String) {
    // Example: three frames in a burst. The first starts a fetch, and the next two each set the
    // same refreshAgain entry. When the fetch ends, exactly one more runs, after which refreshing
    // is cleared.
    val start = synchronized(stateLock) {
      if (conversationId in refreshing) {
        refreshAgain.add(conversationId)
        false
      } else {
        refreshing.add(conversationId)
        true
      }
    }
    if (start) fetchNewestPage(conversationId) { onRefreshDone(conversationId) }
  }

  private fun onRefreshDone(conversationId: String) {
    val again = synchronized(stateLock) {
      // A pending re-run keeps the conversation marked as refreshing; otherwise the mark is
      // released.
      if (refreshAgain.remove(conversationId)) true else {
        refreshing.remove(conversationId)
        false
      }
    }
    if (again) fetchNewestPage(conversationId) { onRefreshDone(conversationId) }
  }

  /**
   * Applies a MESSAGE_READ broadcast: flips `isRead`/`readTime` on the caller-advanced range.
   * Only messages authored by someone else in that conversation can become read.
   */
  private suspend fun applyReadReceipt(frame: ChatFrames.MessageRead) {
    // Frames without a conversation or reader are ignored.
    if (frame.conversationId.isBlank() || frame.readerId.isBlank()) return

    // A non-numeric, non-blank range drops the whole frame; a blank range leaves upTo null, so the
    // read time decides.
    val upTo = frame.upToMessageId.trim().toLongOrNull()
    if (upTo == null && frame.upToMessageId.isNotBlank()) return
    val readAt = ChatTime.instantOrNull(frame.readTime)

    val changed = mutableListOf<Message>()
    threadMutex.withLock {
      // Maps over every loaded row; isNewlyRead limits the change to the frame's conversation.
      val updated = repository.allMessages.value.map { message ->
        if (!isNewlyRead(message, frame, upTo, readAt)) return@map message

        message.copy(
          isRead = 1,
          readTime = frame.readTime.ifBlank { message.readTime }
        ).preserveBaseExact(message).also { changed.add(it) }
      }
      // Nothing is emitted or stored when no row changed.
      if (changed.isNotEmpty()) repository.emitAllMessages(ArrayList(updated))
    }
    if (changed.isNotEmpty()) localStore.upsert(changed)
  }

  /** Prefers the sequence range, then the read time when the frame carries no range. */
  private fun isNewlyRead(
    message: Message,
    frame: ChatFrames.MessageRead,
    upTo: Long?,
    readAt: Instant?
  ): Boolean {
    // Rows from another conversation, rows the reader wrote, and rows already read are never
    // changed.
    if (message.conversationId != frame.conversationId ||
      message.userId == frame.readerId ||
      message.isRead == 1
    ) return false

    return when {
      // Example: upTo 40 marks messageId 38 as read and leaves 41 unread.
      upTo != null -> message.messageId <= upTo
      // createdAt is tried before sentTime; a message with neither parseable is counted as read,
      // and so is every candidate when the frame has no range and no time.
      readAt != null -> (ChatTime.instantOrNull(message.createdAt)
        ?: ChatTime.instantOrNull(message.sentTime))?.let { it <= readAt } ?: true
      else -> true
    }
  }

  /** Re-sends the current user's FAILED pending messages after the socket reconnected. */
  private fun retryPendingMessages() {
    val me = currentUserId()
    val due = synchronized(pendingLock) {
      // Queued requests whose userId differs from the current user are discarded rather than
      // resent.
      pendingRequests.filterValues { it.userId != me }.keys.toList().forEach {
        pendingRequests.remove(it)
        pendingStates.remove(it)
      }
      // Only FAILED entries are resent. They switch to SENDING under the lock, so a concurrent
      // retry cannot claim the same entry.
      val retried = pendingRequests.filterKeys { pendingStates[it] == PendingMessageState.FAILED }.values.toList()
      retried.forEach { pendingStates[it.clientMessageId] = PendingMessageState.SENDING }
      publishPendingLocked()
      retried
    }
    if (due.isEmpty()) return
    SeldaroLogger.d(TAG, "retryPendingMessages: retrying ${due.size} pending message(s)")
    due.forEach { scope.launch { send(it, null) } }
  }

  private fun addPending(request: CreateMessageRequest) {
    synchronized(pendingLock) {
      pendingRequests[request.clientMessageId] = request
      pendingStates[request.clientMessageId] = PendingMessageState.SENDING
      while (pendingRequests.size > MAX_PENDING_MESSAGES) {
        // The newest entry is last in order, so it is evicted only if it is the sole FAILED entry.
        val victim = pendingRequests.keys.firstOrNull { pendingStates[it] == PendingMessageState.FAILED }
          ?: pendingRequests.keys.first()
        pendingRequests.remove(victim)
        pendingStates.remove(victim)
      }
      publishPendingLocked()
    }
  }

  private fun removePending(clientMessageId: String) {
    synchronized(pendingLock) {
      // A second removal of the same id, from both the socket echo and the HTTP callback, changes
      // nothing and publishes nothing.
      if (pendingRequests.remove(clientMessageId) != null) {
        pendingStates.remove(clientMessageId)
        publishPendingLocked()
      }
    }
  }

  private fun markPending(clientMessageId: String, state: PendingMessageState) {
    synchronized(pendingLock) {
      // An id already removed is not recreated, so a late FAILED mark after the socket echo has no
      // effect.
      if (pendingRequests.containsKey(clientMessageId)) {
        pendingStates[clientMessageId] = state
        publishPendingLocked()
      }
    }
  }

  private fun claimForRetry(clientMessageId: String): CreateMessageRequest? {
    val me = currentUserId()
    return synchronized(pendingLock) {
      val request = pendingRequests[clientMessageId] ?: return null
      when {
        // Another user's request is dropped, and an entry still SENDING is not claimed, so both
        // return null.
        request.userId != me -> {
          pendingRequests.remove(clientMessageId)
          pendingStates.remove(clientMessageId)
          publishPendingLocked()
          null
        }
        pendingStates[clientMessageId] != PendingMessageState.FAILED -> null
        else -> {
          pendingStates[clientMessageId] = PendingMessageState.SENDING
          publishPendingLocked()
          request
        }
      }
    }
  }

  /**
   * Must be called while holding pendingLock. The list follows send order, and a missing state
   * shows as SENDING.
   */
  private fun publishPendingLocked() {
    _pending.value = pendingRequests.map { (id, request) ->
      PendingMessage(
        clientMessageId = id,
        conversationId = request.conversationId,
        content = request.content,
        contentType = request.contentType,
        state = pendingStates[id] ?: PendingMessageState.SENDING
      )
    }
  }

  private fun loadFromStorage(conversationId: String) {
    scope.launch {
      try {
        threadMutex.withLock {
          val stored = localStore.load(conversationId)
          // Stored rows go through the same merge, so dropped ids stay hidden and the
          // active-conversation check applies.
          emitMergedForConversation(conversationId, stored)
        }
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        SeldaroLogger.e(TAG, "Failed to load messages from storage", e)
      }
    }
  }

  /**
   * Merge [incoming] into repository.allMessages for [conversationId].
   * Skipped when another conversation is active, so a background fetch completing after a switch
   * does not overwrite the new conversation's UI state.
   *
   * Must be called while holding [threadMutex] so the guard -> read -> merge -> emit window cannot be split.
   */
  internal suspend fun emitMergedForConversation(conversationId: String, incoming: List<Message>) {
    // Also rejects a stale fetch for the previous thread after retrieve switched conversations.
    if (activeConversationId.isNotBlank() && activeConversationId != conversationId) return

    // The snapshot is taken under stateLock, so the filter below sees a consistent set.
    val dropped = synchronized(stateLock) { droppedIds.toSet() }
    val merged = repository.allMessages.value
      .filter { it.conversationId == conversationId }
      .associateBy { it.id }
      .toMutableMap()
      .apply {
        // An incoming row replaces the current row with the same id. Rows with a blank
        // conversationId are accepted into this thread.
        incoming
          .filter { it.conversationId.isBlank() || it.conversationId == conversationId }
          .forEach { put(it.id, it) }
      }
      .values
      .filterNot { it.id in dropped }
      .sortedWith(MessageOrdering.newestFirst)
    repository.emitAllMessages(ArrayList(merged))
  }

  /**
   * Any failure to read the user yields an empty id.
   */
  private fun currentUserId(): String = runCatching { AuthHandler.shared().userId }.getOrDefault("")

  /**
   * Resolves the shared [ConversationRepository] from Koin; null when it is not available.
   */
  private fun conversationRepository(): ConversationRepository? =
    runCatching { KoinPlatform.getKoin().scopeRegistry.rootScope.get<ConversationRepository>() }
      .getOrNull()

  /**
   * Starts at 1 on the first call, so every real stamp is larger than 0.
   */
  private fun nextSequence(): Long = synchronized(stateLock) {
    sequence += 1
    sequence
  }

  private fun noteConfirmed(rows: List<Message>) {
    synchronized(stateLock) {
      for (row in rows) {
        // Removing before reinserting moves a reconfirmed id to the end, so trimming drops the
        // least recently confirmed.
        confirmedAt.remove(row.id)
        confirmedAt[row.id] = ++sequence
      }
      while (confirmedAt.size > MAX_TRACKED_IDS) confirmedAt.remove(confirmedAt.keys.first())
    }
  }

  private fun confirmedSince(id: String, issuedAt: Long): Boolean = synchronized(stateLock) {
    (confirmedAt[id] ?: 0L) > issuedAt
  }

  private fun remember(ids: LinkedHashSet<String>, added: Collection<String>) {
    synchronized(stateLock) {
      ids.addAll(added)
      // Beyond the cap, the earliest remembered ids are forgotten first.
      while (ids.size > MAX_TRACKED_IDS) ids.remove(ids.first())
    }
  }
}
