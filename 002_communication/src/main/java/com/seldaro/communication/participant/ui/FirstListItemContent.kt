package com.seldaro.communication.participant.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.participant.ui.component.ParticipantAction
import com.seldaro.communication.participant.ui.component.ParticipantCard

class FirstListItemContent(
    private val items: List<*>,
    private val conversationViewModel: ConversationViewModel,
    private val screen: ParticipantPickerScreen
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry of items must be a Participant, or this cast throws.
        val participant = items[index] as Participant
        // A tap on the card and a tap on its MESSAGE action both go to the same handler.
        ParticipantCard(
            participant = participant,
            action = ParticipantAction.MESSAGE,
            onClick = { p -> onParticipantSelected(conversationViewModel, screen, p) },
            onActionClick = { p -> onParticipantSelected(conversationViewModel, screen, p) }
        )
    }
}
