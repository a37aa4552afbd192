/*
 * Lists the two states a pending message can be in: sending or failed.
 */
package com.seldaro.communication.message.model

enum class PendingMessageState {
    SENDING,
    FAILED,
}
