/*
 * Contract for attaching a CallViewModel to a call handler through setup.
 */
package com.seldaro.communication.call.handler

import com.seldaro.communication.call.viewModel.CallViewModel

interface ICallHandler {
    fun setup(model: CallViewModel)
}
