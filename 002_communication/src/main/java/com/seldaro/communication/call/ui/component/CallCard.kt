/*
 * Renders one call-history row as a clickable Material surface. The composable works out whether
 * the call was missed and whether the signed-in user placed it. A LaunchedEffect keyed on call.id
 * then looks up the other party through the configured participantProvider and writes the result
 * into remembered state. That write recomposes the name line. Until a lookup succeeds, the
 * placeholder participant's blank name shows as "Unknown".
 */
package com.seldaro.communication.call.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Call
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
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.feature.chat.call.model.Call
import com.seldaro.core.feature.chat.call.model.CallStatus
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * CallCard
 *
 * A surface component for displaying call history entries.
 * Handles icon selection based on missed/outgoing/incoming status and
 * reports clicks through [onClick].
 */
@Composable
fun CallCard(
    call: Call,
    onClick: (Call) -> Unit = {},
) {
    // remember without keys keeps this value across recompositions, and only a non-null resolve
    // result replaces it.
    var participant by remember { mutableStateOf(Participant("")) }

    val isMissed = call.status == CallStatus.MISSED
    // A call counts as outgoing only when its caller id equals the current auth user's id; every
    // other call is treated as incoming.
    val isOutgoing = call.callerId == AuthHandler.shared().userId

    // Resolve the other party: the first receiver for outgoing calls, the caller otherwise
    LaunchedEffect(call.id) {
        val resolver = SeldaroCommunication.shared().config.participantProvider
        // receiverIds is a comma-separated string, so "u7,u9" targets "u7". An empty receiverIds
        // yields "", which the blank check below skips.
        val targetId = if (isOutgoing) call.receiverIds.split(",").firstOrNull() ?: "" else call.callerId
        // With no usable id or no provider configured, no lookup runs and the row keeps showing
        // "Unknown".
        if (targetId.isNotBlank() && resolver != null) {
            // A null result from resolve leaves the current participant untouched.
            resolver.resolve(targetId)?.let { participant = it }
        }
    }

    // The whole surface is the click target, and it hands back the same Call instance it was
    // given.
    Surface(
        onClick = { onClick(call) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = SeldaroDesignSystem.spacing.sm,
                vertical = SeldaroDesignSystem.spacing.xs,
            ),
        shape = SeldaroDesignSystem.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        shadowElevation = SeldaroDesignSystem.spacing.none
    ) {
        Row(
            modifier = Modifier.padding(SeldaroDesignSystem.spacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .height(SeldaroDesignSystem.spacing.huge)
                    .width(SeldaroDesignSystem.spacing.huge)
                    .background(MaterialTheme.colorScheme.secondaryContainer, SeldaroDesignSystem.shapes.extraLarge),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = when {
                        isMissed -> Icons.AutoMirrored.Filled.CallMissed
                        isOutgoing -> Icons.Default.Call
                        else -> Icons.AutoMirrored.Filled.CallReceived
                    },
                    contentDescription = "Call",
                    modifier = Modifier
                        .height(SeldaroDesignSystem.spacing.xl)
                        .width(SeldaroDesignSystem.spacing.xl),
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }

            // weight(1f) gives this column the row width left after the fixed-size icon box, which
            // lets the single-line name ellipsize instead of overflowing.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = SeldaroDesignSystem.spacing.md)
            ) {
                Text(
                    text = participant.displayName.ifBlank { "Unknown" },
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // Both values are rendered through their string forms and joined with " - ".
                Text(
                    text = "${call.callType} - ${call.status}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }

        }
    }
}
