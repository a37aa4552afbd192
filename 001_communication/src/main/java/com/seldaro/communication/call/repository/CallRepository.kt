/*
 * Holds call state for observers: the list of all calls and the one active call, each kept in a
 * StateFlow. Only the internal emit, setActiveCall and reset write them, and reset restores both
 * starting values.
 */
package com.seldaro.communication.call.repository

import com.seldaro.core.feature.chat.call.model.Call
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CallRepository : ICallRepository {

    private val _allCallsState: MutableStateFlow<ArrayList<Call>> =
        MutableStateFlow(arrayListOf())
    override val allCalls: StateFlow<ArrayList<Call>> get() = _allCallsState
    /**
     * Emitting a list equal to the current one gives collectors no new value, so changing the same
     * list in place and emitting it again is not seen.
     */
    internal suspend fun emitAllCalls(value: ArrayList<Call>) = _allCallsState.emit(value)

    private val _activeCallState: MutableStateFlow<Call?> = MutableStateFlow(null)
    override val activeCall: StateFlow<Call?> get() = _activeCallState

    override fun setActiveCall(call: Call?) {
        _activeCallState.value = call
    }

    override fun reset() {
        _allCallsState.value = arrayListOf()
        _activeCallState.value = null
    }

}
