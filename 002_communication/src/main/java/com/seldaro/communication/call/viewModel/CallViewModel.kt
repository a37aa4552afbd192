/*
 * Keeps the signed-in user's call list and active call in step with the server, storing both in
 * the CallRepository and exposing them as flows. Three socket events trigger retrieve, which
 * reloads the history and then updates or drops the active call. startCall and endCall call
 * retrieve again after a successful server reply. The socket handler is registered in init and
 * removed in onCleared using the same lambda instance.
 */
package com.seldaro.communication.call.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.call.handler.CallHandler
import com.seldaro.communication.call.network.CallNetwork
import com.seldaro.communication.call.repository.CallRepository
import com.seldaro.communication.conversation.repository.IConversationRepository
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.communication.realtime.model.SocketEvent
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.chat.call.model.Call
import com.seldaro.core.feature.chat.call.model.CallStatus
import com.seldaro.core.feature.chat.call.network.EndCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * The call screen's model: the signed-in user's call history, ringing the other members of a conversation, and
 * ending a call. The history is fetched again when a call frame arrives.
 */
class CallViewModel(
    private val socket: CommunicationSocket = CommunicationSocket.shared(),
) : AppViewModel() {

    /**
     * Both public flows read straight from this repository; the view model keeps no copy of the
     * calls itself.
     */
    private val repository: CallRepository = CallHandler.shared().repository

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val allCalls: StateFlow<ArrayList<Call>> get() = repository.allCalls
    val activeCall: StateFlow<Call?> get() = repository.activeCall

    /**
     * Kept in a field so the very same function object is handed to socket.on and socket.off; the
     * frame's String argument is ignored and every frame causes a full reload.
     */
    private val refresh: (String?) -> Unit = { retrieve() }
    private val callFrames = listOf(SocketEvent.CALL_INCOMING, SocketEvent.CALL_ENDED, SocketEvent.CALL_DECLINED)

    init {
        callFrames.forEach { socket.on(it, refresh) }
    }

    fun retrieve() {
        val userId = AuthHandler.shared().userId
        // With no signed-in user there is no request and no error, and the held lists stay as they
        // are.
        if (userId.isEmpty()) return
        scope.launch {
            CallNetwork.shared().retrieve(FetchCallRequest(userId = userId)) { response ->
                val calls = response?.payload
                if (calls == null) {
                    _error.value = "Failed to load calls"
                    SeldaroLogger.e("CallViewModel", "retrieve: null response or payload")
                    return@retrieve
                }
                // Emitted in its own coroutine, so the active-call update below can run before the
                // new list is published.
                scope.launch { repository.emitAllCalls(ArrayList(calls)) }
                // The active call follows its new state, and is dropped once it is over.
                val active = repository.activeCall.value?.let { a -> calls.firstOrNull { it.id == a.id } }
                // Example: active call c1 comes back ONGOING, so the fresh copy replaces it; if it
                // comes back with any other status it becomes null. If c1 is absent from the list,
                // active is null and the held active call is left unchanged.
                if (active != null) repository.setActiveCall(active.takeIf { it.status == CallStatus.RINGING || it.status == CallStatus.ONGOING })
            }
        }
    }

    /** Rings the other members of [conversationId]; [onResult] gets the new call, whose id is the room to join. */
    fun startCall(conversationId: String, callType: String, onResult: (Call?) -> Unit = {}) {
        val userId = AuthHandler.shared().userId
        val conversation = KoinPlatform.getKoin().getOrNull<IConversationRepository>()
            ?.allConversations?.value?.firstOrNull { it.id == conversationId }
        // Receivers are the comma-separated participants plus the conversation's owner, trimmed,
        // without blanks or the caller, deduplicated: participants "a, b,c", owner "a" and caller
        // "b" give "a,c". A missing repository or conversation gives an empty list.
        val receivers = conversation?.let { (it.participants.split(",") + it.userId) }.orEmpty()
            .map { it.trim() }.filter { it.isNotEmpty() && it != userId }.distinct()
        if (receivers.isEmpty()) {
            _error.value = "Nobody to call in this conversation"
            onResult(null)
            return
        }
        scope.launch {
            val request = InitiateCallRequest(userId, receivers.joinToString(","), callType, conversationId)
            CallNetwork.shared().initiateCall(request) { response ->
                val call = response?.payload
                // On success the error is cleared, the new call becomes active and the history
                // reloads; onResult runs in both cases, with null on failure.
                if (call == null) _error.value = "Failed to start the call" else {
                    _error.value = null
                    repository.setActiveCall(call)
                    retrieve()
                }
                onResult(call)
            }
        }
    }

    fun endCall(call: Call) {
        scope.launch {
            CallNetwork.shared().endCall(EndCallRequest(callId = call.id)) { response ->
                if (response?.payload == null) _error.value = "Failed to end the call" else {
                    repository.setActiveCall(null)
                    retrieve()
                }
            }
        }
    }

    override fun onCleared() {
        // Removes the same handler instance that init registered, before super.onCleared runs.
        callFrames.forEach { socket.off(it, refresh) }
        super.onCleared()
    }
}
