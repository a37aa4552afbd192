/*
 * Renders one tappable row for a participant: a rounded person avatar, the display name with an
 * optional subtitle under it, and a trailing control picked by the action value. Taps on the card
 * go to onClick, and taps on the trailing control go to onActionClick. Both callbacks receive the
 * same participant, so a list can share one pair of handlers across all of its cards.
 */
package com.seldaro.communication.participant.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.communication.participant.model.Participant
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * With the defaults, no trailing control is drawn and both callbacks do nothing. Because the
 * Surface always gets an onClick, the card still accepts taps; they just have no effect.
 */
@Composable
fun ParticipantCard(
    participant: Participant,
    action: ParticipantAction = ParticipantAction.NONE,
    onClick: (Participant) -> Unit = {},
    onActionClick: (Participant) -> Unit = {}
) {
    // The padding here sits outside the clickable surface and spaces neighbouring cards apart. The
    // inner padding on the Row sets the gap between the card edge and its content.
    Surface(
        onClick = { onClick(participant) },
        modifier = Modifier.fillMaxWidth()
            .padding(
                horizontal = SeldaroDesignSystem.spacing.sm,
                vertical = SeldaroDesignSystem.spacing.xxs
            ),
            shape = SeldaroDesignSystem.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerLowest,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(SeldaroDesignSystem.spacing.md),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar is a fixed buttonCompact square. Its background is rounded by the
                // extraLarge shape, and a smaller xxl-sized person icon is centred inside it.
                Box(
                    modifier = Modifier
                        .height(SeldaroDesignSystem.spacing.buttonCompact)
                        .width(SeldaroDesignSystem.spacing.buttonCompact)
                        .background(
                            color = MaterialTheme.colorScheme.secondaryContainer,
                            shape = SeldaroDesignSystem.shapes.extraLarge
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = "Avatar",
                        modifier = Modifier.height(SeldaroDesignSystem.spacing.xxl).width(
                            SeldaroDesignSystem.spacing.xxl
                        ),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
                // weight(1f) gives this column all the width left after the avatar and any
                // trailing control. A long name is then cut off with an ellipsis instead of
                // pushing the control out of the row.
                Column(
                    modifier = Modifier.weight(1f)
                        .padding(start = SeldaroDesignSystem.spacing.md),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The name is held to one line and ellipsized when it does not fit the
                    // weighted column.
                    Text(
                        text = participant.displayName,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        textAlign = TextAlign.Start
                    )
                    // An empty or whitespace-only subtitle is left out entirely, so the name then
                    // stands alone at the top of the column.
                    if (participant.subtitle.isNotBlank()) {
                        Text(
                            text = participant.subtitle,
                            modifier = Modifier.wrapContentHeight().fillMaxWidth()
                                .padding(top = SeldaroDesignSystem.spacing.xxs),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            textAlign = TextAlign.Start, style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // MESSAGE shows an overflow-menu icon button and INVITE shows a text button; both
                // call onActionClick rather than onClick. NONE adds nothing, so the text column
                // stretches to the card's inner edge.
                when (action) {
                    ParticipantAction.MESSAGE -> IconButton(onClick = {
                        onActionClick(participant)
                    }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "")
                    }

                    ParticipantAction.INVITE -> TextButton(onClick = { onActionClick(participant) }) {
                        Text(text = "INVITE")
                    }

                    ParticipantAction.NONE -> {}
                }
            }
        }
}
