/*
 * Shows a participant card with the MESSAGE action. A tap on the card and a tap on its action both
 * call the same onClick.
 */
package com.seldaro.communication.participant.ui

import androidx.compose.runtime.Composable
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.participant.ui.component.ParticipantAction
import com.seldaro.communication.participant.ui.component.ParticipantCard

@Composable
fun RegisteredParticipantItem(participant: Participant, onClick: () -> Unit) {
    ParticipantCard(
        participant = participant,
        action = ParticipantAction.MESSAGE,
        onClick = { onClick() },
        onActionClick = { onClick() }
    )
}
