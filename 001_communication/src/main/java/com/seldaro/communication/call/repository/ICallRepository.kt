/*
 * Exposes the call list and active call as read-only flows; callers may only set the active call
 * or reset.
 */
package com.seldaro.communication.call.repository

import com.seldaro.core.feature.chat.call.model.Call
import kotlinx.coroutines.flow.StateFlow

interface ICallRepository {
    val allCalls: StateFlow<ArrayList<Call>>
    val activeCall: StateFlow<Call?>
    fun setActiveCall(call: Call?)
    fun reset()
}
