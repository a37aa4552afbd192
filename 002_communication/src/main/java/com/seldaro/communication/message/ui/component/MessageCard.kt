/*
 * Renders one chat message as a bubble whose style depends on the message's content type and on
 * whether the current user sent it. MessageCard works out ownership and a display time once, then
 * hands off to one of four bubble composables. Text bubbles add group-chat sender labels and read
 * ticks. File, audio and media bubbles are tappable cards that pass the message back through the
 * caller's callback. The time string comes from formatMessageTime, and each bubble drops its time
 * text when that string is empty.
 */
package com.seldaro.communication.message.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.message.model.MessageContentType
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.tokens.PrimitiveTokens

import kotlin.time.Instant

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Single message card. Picks a bubble by [Message.contentType]: file, audio, image/video,
 * or text. [isOwn] overrides the current-user check; [senderName] is shown in group chats.
 */
@Composable
fun MessageCard(
    message: Message,
    isOwn: Boolean? = null,
    senderName: String? = null,
    showSender: Boolean = false,
    isGroup: Boolean = false,
    onClick: (Message) -> Unit = {},
) {
    // An explicit isOwn wins; otherwise the message counts as the user's own only when its userId
    // equals the userId reported by AuthHandler.shared().
    val isSelf = isOwn ?: (message.userId == AuthHandler.shared().userId)
    // Keyed on messageId, so the time is formatted once per message and recomputed only when a
    // different message takes this slot; messageId is the value handed to formatMessageTime as
    // epoch seconds.
    val displayTime = remember(message.messageId) { formatMessageTime(message.messageId) }

    // Only the text branch receives the group and sender arguments, and only the file, audio and
    // media branches receive onClick, each wrapped so the bubble's no-argument callback passes
    // this message back.
    when (message.contentType) {
        MessageContentType.FILE -> FileMessageBubble(
            message = message,
            isSelf = isSelf,
            displayTime = displayTime,
            onClick = { onClick(message) },
        )
        MessageContentType.AUDIO -> AudioMessageBubble(
            message = message,
            isSelf = isSelf,
            displayTime = displayTime,
            onClick = { onClick(message) },
        )
        // Images and videos share one placeholder bubble; any other content type falls through to
        // the text bubble.
        MessageContentType.IMAGE, MessageContentType.VIDEO -> MediaMessageBubble(
            message = message,
            isSelf = isSelf,
            displayTime = displayTime,
            onClick = { onClick(message) },
        )
        else -> TextMessageBubble(
            message = message,
            isSelf = isSelf,
            isGroup = isGroup,
            senderName = senderName,
            showSender = showSender,
            displayTime = displayTime,
        )
    }
}

/**
 * Text bubble aligned to the sender's side, with an optional avatar and name for others' messages
 * in groups and a read tick for own messages; it takes no click handler.
 */
@Composable
private fun TextMessageBubble(
    message: Message,
    isSelf: Boolean,
    isGroup: Boolean,
    senderName: String?,
    showSender: Boolean,
    displayTime: String,
) {
    // Null or blank names become "Guest", so the label and avatar always have something to show.
    val name = senderName?.takeIf { it.isNotBlank() } ?: "Guest"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SeldaroDesignSystem.spacing.xxs),
        horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // In group chats, others' messages reserve an avatar column; when showSender is false a
        // spacer of the same space28 size keeps the bubble aligned with neighbours that do show
        // the avatar.
        if (!isSelf && isGroup) {
            if (showSender) InitialsAvatar(name) else Spacer(modifier = Modifier.size(PrimitiveTokens.space28))
            Spacer(modifier = Modifier.size(SeldaroDesignSystem.spacing.sm))
        }

        Column(horizontalAlignment = if (isSelf) Alignment.End else Alignment.Start) {
            // Same condition as the avatar branch plus showSender, so the name label appears
            // exactly where an avatar is drawn.
            if (!isSelf && isGroup && showSender) {
                Text(
                    text = name,
                    modifier = Modifier.padding(start = PrimitiveTokens.space6, bottom = SeldaroDesignSystem.spacing.xxs),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // The small radius4 corner sits at the bottom on the author's side (bottom end for own
            // messages, bottom start for others), giving the bubble a tail toward its sender.
            val bubbleShape = RoundedCornerShape(
                topStart = PrimitiveTokens.radius16,
                topEnd = PrimitiveTokens.radius16,
                bottomEnd = if (isSelf) PrimitiveTokens.radius4 else PrimitiveTokens.radius16,
                bottomStart = if (isSelf) PrimitiveTokens.radius16 else PrimitiveTokens.radius4,
            )

            val messageColor = if (isSelf) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface

            // Clipping before background makes the fill take the rounded shape; the width cap
            // makes long text wrap inside the bubble rather than span the row.
            Box(
                modifier = Modifier
                    .widthIn(max = PrimitiveTokens.space160 * 2)
                    .clip(bubbleShape)
                    .background(messageColor)
                    .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.sm),
            ) {
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = message.content,
                        color = if (isSelf) Color.White else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xxs),
                        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xxs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // An empty string means formatting failed, so the time is omitted and the
                        // row holds at most the tick icon.
                        if (displayTime.isNotEmpty()) {
                            Text(
                                text = displayTime,
                                color = if (isSelf) Color.White.copy(alpha = 0.8f) else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Read state is shown only on own messages: isRead equal to 1 gives the
                        // double tick, any other value the single tick.
                        if (isSelf) {
                            Icon(
                                imageVector = if (message.isRead == 1) Icons.Filled.DoneAll else Icons.Filled.Done,
                                contentDescription = null,
                                modifier = Modifier.size(PrimitiveTokens.space14),
                                tint = Color.White.copy(alpha = 0.9f),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Tappable placeholder card for image and video messages, aligned to the sender's side, with an
 * optional caption and time.
 */
@Composable
fun MediaMessageBubble(
    message: Message,
    isSelf: Boolean,
    displayTime: String,
    onClick: () -> Unit,
) {
    // The outer column fills the width so the inner box's align can place it at the end for own
    // messages and at the start for others.
    Column(
        modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // clip comes before clickable, so the press indication is bounded by the medium shape as
        // well as the background.
        Box(
            modifier = Modifier
                .align(if (isSelf) Alignment.End else Alignment.Start)
                .clip(SeldaroDesignSystem.shapes.medium)
                .clickable(onClick = onClick)
                .background(
                    if (isSelf) MaterialTheme.colorScheme.secondaryContainer
                    else MaterialTheme.colorScheme.surfaceContainerLowest,
                )
                .padding(SeldaroDesignSystem.spacing.sm),
        ) {
            Column {
                // The fixed 240 by 180 dp area shows only a play icon; no image or video is loaded
                // here.
                Box(
                    modifier = Modifier
                        .height(180.dp)
                        .width(240.dp)
                        .clip(SeldaroDesignSystem.shapes.small)
                        .background(MaterialTheme.colorScheme.secondaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = "Media", tint = MaterialTheme.colorScheme.onSurface)
                }
                val caption = message.content
                // Content starting with "http" is taken to be the media link rather than a caption
                // and is not shown; blank content is skipped as well.
                if (caption.isNotBlank() && !caption.startsWith("http")) {
                    Text(
                        text = caption,
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xs),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                if (displayTime.isNotEmpty()) {
                    Text(
                        text = displayTime,
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xxs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Tappable card for file messages showing an attachment icon, a one-line name taken from the
 * content, and the time.
 */
@Composable
fun FileMessageBubble(
    message: Message,
    isSelf: Boolean,
    displayTime: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .align(if (isSelf) Alignment.End else Alignment.Start)
                .clip(SeldaroDesignSystem.shapes.medium)
                .clickable(onClick = onClick)
                .background(
                    if (isSelf) MaterialTheme.colorScheme.secondaryContainer
                    else MaterialTheme.colorScheme.surfaceContainerLowest,
                )
                .padding(SeldaroDesignSystem.spacing.md),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Filled.AttachFile, contentDescription = "File", tint = MaterialTheme.colorScheme.onSurface)
                // The label is the text after the last "/", e.g. "docs/report.pdf" gives
                // "report.pdf"; content with no "/" shows whole, and content ending in "/" is
                // blank and falls back to "File".
                Text(
                    text = message.content.substringAfterLast("/").ifBlank { "File" },
                    modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xs),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                if (displayTime.isNotEmpty()) {
                    Text(
                        text = displayTime,
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xxs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Tappable card for audio messages holding only a mic icon and the time.
 */
@Composable
fun AudioMessageBubble(
    message: Message,
    isSelf: Boolean,
    displayTime: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // The extraLarge shape with wider horizontal padding gives a pill-like card around the
        // icon.
        Box(
            modifier = Modifier
                .align(if (isSelf) Alignment.End else Alignment.Start)
                .clip(SeldaroDesignSystem.shapes.extraLarge)
                .clickable(onClick = onClick)
                .background(
                    if (isSelf) MaterialTheme.colorScheme.secondaryContainer
                    else MaterialTheme.colorScheme.surfaceContainerLowest,
                )
                .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.sm),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Filled.Mic, contentDescription = "Audio", tint = MaterialTheme.colorScheme.onSurface)
                if (displayTime.isNotEmpty()) {
                    Text(
                        text = displayTime,
                        modifier = Modifier.padding(top = SeldaroDesignSystem.spacing.xxs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Circular badge with the first letter of a sender's name, sized to match the space28 spacer used
 * when no avatar is shown.
 */
@Composable
private fun InitialsAvatar(name: String) {
    // Takes the first character after trimming and uppercases it, e.g. " ana" gives "A"; an empty
    // or all-whitespace name gives "?".
    val initial = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    Box(
        modifier = Modifier
            .size(PrimitiveTokens.space28)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initial,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Format a message timestamp (epoch seconds) to a short local time, e.g. "8:18 AM".
 * Returns "" when formatting fails.
 */
private fun formatMessageTime(epochSeconds: Long): String {
    // Any Throwable raised while converting is caught and turned into "", which the bubbles treat
    // as "hide the time".
    return try {
        val instant = Instant.fromEpochSeconds(epochSeconds)
        // Uses the device's current default time zone at call time, so the same message can show
        // different times in different zones.
        val local = instant.toLocalDateTime(TimeZone.currentSystemDefault()).time
        val ampm = if (local.hour < 12) "AM" else "PM"
        // Maps hours 0..23 to 1..12: hour 0 gives ((0+11)%12)+1 = 12, hour 12 gives 12, hour 13
        // gives 1; hours below 12 are AM. Minutes are padded to two digits, so 8:05 is not shown
        // as 8:5.
        val hour12 = ((local.hour + 11) % 12) + 1
        "$hour12:${local.minute.toString().padStart(2, '0')} $ampm"
    } catch (_: Throwable) {
        ""
    }
}
