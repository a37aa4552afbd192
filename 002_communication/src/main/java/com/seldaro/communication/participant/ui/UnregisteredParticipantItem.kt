package com.seldaro.communication.participant.ui

import androidx.compose.runtime.Composable
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.participant.ui.component.ParticipantAction
import com.seldaro.communication.participant.ui.component.ParticipantCard

@Composable
fun UnregisteredParticipantItem(participant: Participant, onInvite: (() -> Unit)?) {
    // A tap on the card and on its INVITE action both invite the contact; without an invite
    // callback the row shows no action.
    ParticipantCard(
        participant = participant,
        action = if (onInvite != null) ParticipantAction.INVITE else ParticipantAction.NONE,
        onClick = { onInvite?.invoke() },
        onActionClick = { onInvite?.invoke() }
    )
}
