package com.seldaro.communication.participant.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.seldaro.communication.config.CommunicationConfig
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.participant.ui.component.ParticipantAction
import com.seldaro.communication.participant.ui.component.ParticipantCard

class SecondListItemContent(
    private val items: List<*>,
    private val config: CommunicationConfig
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry of items must be a Participant, or this cast throws.
        val participant = items[index] as Participant
        // A tap on the card and on its INVITE action both invite the contact.
        ParticipantCard(
            participant = participant,
            action = ParticipantAction.INVITE,
            onClick = { p -> onInviteContact(config, p) },
            onActionClick = { p -> onInviteContact(config, p) }
        )
    }
}
