/*
 * Renders one entry of a conversation list as a clickable card with an avatar icon, a title, the
 * last message and an update time. The title comes either from the conversation's group name or
 * from a participant resolved asynchronously through the participant provider in the communication
 * config. That participant is held in composition state, so the card recomposes once it arrives.
 * Participant ids are read from a comma-separated string and compared with the signed-in user id
 * from the auth handler. A click hands the same Conversation object back to the caller.
 */
package com.seldaro.communication.conversation.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Apart from the onClick callback, the card reports nothing back to its caller. The callback
 * defaults to a no-op, so the card can be shown without handling taps.
 */
@Composable
fun ConversationCard(
    data: Conversation,
    onClick: (Conversation) -> Unit = {}
) {
    // Keyed on the conversation, so a reused card slot does not keep the previous conversation's participant.
    var participant by remember(data.id) { mutableStateOf(Participant("")) }
    // Recomputed only when updatedAt changes; the text is whatever toString of that value gives,
    // with no date formatting applied.
    val displayTime = remember(data.updatedAt) { data.updatedAt.toString() }

    // Runs once per conversation id, and is cancelled and restarted if the card is recomposed with
    // a different id; changes to the participant list under the same id do not retrigger it.
    LaunchedEffect(data.id) {
        val provider = SeldaroCommunication.shared().config.participantProvider
        // Blank segments are dropped but entries are not trimmed, so "a,,b," yields a and b, while
        // "a, b" yields "a" and " b" with a leading space.
        val participantIds = data.participants.split(",").filter { it.isNotEmpty() }
        
        participantIds.forEach { participantId ->
             // Resolve every participant other than the signed-in user
             if (participantId != AuthHandler.shared().userId) {
                 // Each match overwrites participant, so when there are several other members, the
                 // last one resolved in list order supplies the name. When the provider is null or
                 // resolve returns null, nothing is assigned.
                 provider?.resolve(participantId)?.let { participant = it }
             }
        }
    }

    // The card height is fixed by a spacing token, so the title and up to two one-line labels
    // below it must fit inside it.
    Surface(
        modifier = Modifier
            .height(SeldaroDesignSystem.spacing.celebration)
            .padding(
                horizontal = SeldaroDesignSystem.spacing.sm,
                vertical = SeldaroDesignSystem.spacing.xs
            ),
        shape = SeldaroDesignSystem.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        tonalElevation = 0.dp,
        shadowElevation = SeldaroDesignSystem.spacing.xxs,
        onClick = { onClick(data) }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(SeldaroDesignSystem.spacing.md),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar Section
            Box(
                modifier = Modifier
                    .height(SeldaroDesignSystem.spacing.minTouch)
                    .width(SeldaroDesignSystem.spacing.minTouch)
                    .background(
                        MaterialTheme.colorScheme.secondaryContainer, 
                        SeldaroDesignSystem.shapes.glass
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = "Avatar",
                    modifier = Modifier.height(SeldaroDesignSystem.spacing.sectionGap).width(SeldaroDesignSystem.spacing.sectionGap),
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }

            // Text Section
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = SeldaroDesignSystem.spacing.md),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Conversation Name
                Text(
                    text = if (data.isGroup == 1) {
                        // Only an isGroup value of exactly 1 is treated as a group; a group with a
                        // blank name is labelled "Group Chat".
                        if (data.groupName.isBlank()) "Group Chat" else data.groupName
                    } else {
                        // Shows "Chat" until a participant with a non-blank displayName has been
                        // resolved, for example before the effect finishes or when no other member
                        // resolves.
                        if (participant.displayName.isBlank()) "Chat" else participant.displayName
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // Last Message
                if (data.lastMessage.isNotBlank()) {
                    // Omitted for blank messages, in which case the timestamp moves up directly
                    // under the title.
                    Text(
                        modifier = Modifier
                            .wrapContentHeight()
                            .fillMaxWidth()
                            .padding(top = SeldaroDesignSystem.spacing.xxs),
                        text = data.lastMessage,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // Timestamp
                if (displayTime.isNotEmpty()) {
                    // Shown only when toString of updatedAt produced non-empty text, and cut to
                    // one line with an ellipsis like the rows above it.
                    Text(
                        modifier = Modifier
                            .wrapContentHeight()
                            .fillMaxWidth()
                            .padding(top = SeldaroDesignSystem.spacing.xxs),
                        text = displayTime,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
