package com.seldaro.communication.participant.ui.component

/**
 * Represents the action associated with a participant row.
 *
 */
enum class ParticipantAction {
    /**
     * Lets a row carry no action instead of a null value.
     */
    NONE,

    MESSAGE,

    INVITE
}
