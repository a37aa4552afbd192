package com.seldaro.communication.call.repository

import com.seldaro.core.feature.chat.call.model.Call
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class CallRepository : ICallRepository {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // - All Calls

    private val _allCallsState = MutableStateFlow<ArrayList<Call>>(ArrayList())
    override val allCalls: StateFlow<ArrayList<Call>> get() = _allCallsState

    /**
     * StateFlow drops values equal to the current one, so re-emitting the same mutated list
     * notifies nobody.
     */
    internal suspend fun emitAllCalls(value: ArrayList<Call>) {
        _allCallsState.emit(value)
    }


    // - Active Call

    private val _activeCallState = MutableStateFlow<Call?>(null)
    override val activeCall: StateFlow<Call?> get() = _activeCallState

    override fun setActiveCall(call: Call?) {
        // Emits asynchronously, so activeCall may still hold the previous call right after this
        // returns.
        scope.launch {
            _activeCallState.emit(call)
        }
    }
}
