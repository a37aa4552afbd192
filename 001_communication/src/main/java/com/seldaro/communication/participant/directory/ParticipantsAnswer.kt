/*
 * A `when` over this answer must handle all three cases: a profile list, RouteMissing or Failed,
 * because the sealed set is closed.
 */
package com.seldaro.communication.participant.directory

import com.seldaro.core.feature.chat.conversation.network.ChatParticipantProfile

/** Outcome of a participant lookup. */
sealed interface ParticipantsAnswer {
    data class Profiles(val profiles: List<ChatParticipantProfile>) : ParticipantsAnswer
    data object RouteMissing : ParticipantsAnswer
    data object Failed : ParticipantsAnswer
}
