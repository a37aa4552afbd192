/*
 * Renders one feed post as a card: a header with avatar, name, timestamp and overflow button, an
 * optional text body, a media area, engagement counts, a divider and a like/comment/share action
 * bar. When a non-text post's id is first composed, a LaunchedEffect asks a MediaFileViewModel to
 * load the post's files and swaps them into a snapshot-backed list, which recomposes the media
 * section. Like and comment counts and the liked state are recomputed from comma-separated strings
 * on the post at every recomposition. No action is handled here; each control passes post.id to
 * its callback, and MediaPlaceholder fills any media slot whose URL is empty.
 */
package com.seldaro.communication.feed.ui.component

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.snapshots.Snapshot
import com.seldaro.core.feature.feed.model.FeedMediaType
import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.ui.component.avatar.AvatarWithBadge
import com.seldaro.ui.component.image.AsyncImageView
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.core.mediaFile.viewModel.MediaFileViewModel
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Stateless toward the caller apart from loaded media: every tap forwards post.id to a callback,
 * and currentUserId is read only to decide whether the heart shows as liked.
 */
@Composable
fun FeedPostCard(
    post: FeedPost,
    currentUserId: String,
    onLike: (postId: String) -> Unit,
    onComment: (postId: String) -> Unit,
    onShare: (postId: String) -> Unit,
    onMore: (postId: String) -> Unit = {},
) {
    // post.id is passed as the key, together with a factory lambda that builds a fresh
    // MediaFileViewModel.
    val mediaFileViewModel: MediaFileViewModel = rememberViewModel(post.id) { MediaFileViewModel() }
    // Remembered without a key, so its contents persist across recompositions and change only when
    // the effect below replaces them.
    val mediaFiles = remember { mutableStateListOf<MediaFile>() }

    // Keyed on post.id, so the effect restarts, cancelling the previous run, whenever the card is
    // shown for a different id. Text posts and empty ids never request media.
    LaunchedEffect(post.id) {
        if (post.mediaType != FeedMediaType.TEXT && post.id.isNotEmpty()) {
            mediaFileViewModel.loadFor(post.id) {
                // Clearing and refilling inside one mutable snapshot applies both changes at once,
                // so the media section never recomposes against the briefly empty list.
                Snapshot.withMutableSnapshot {
                    mediaFiles.clear()
                    mediaFiles.addAll(it)
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(SeldaroDesignSystem.spacing.md)
    ) {
        // ── Header: Avatar + Name + Timestamp ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AvatarWithBadge(
                imageUrl = post.userProfilePicture,
                size = SeldaroDesignSystem.spacing.huge,
            )
            Spacer(Modifier.width(SeldaroDesignSystem.spacing.sm))
            // Weight 1 gives this column all width left over from the avatar and the More button,
            // so long names ellipsize instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                // An empty user name is shown as "User".
                Text(
                    text = post.userName.ifEmpty { "User" },
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The timestamp is shown through toString with no formatting applied here.
                Text(
                    text = post.createdAt.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // onMore defaults to a no-op, so the button still renders when a caller passes
            // nothing.
            IconButton(onClick = { onMore(post.id) }) {
                Icon(
                    Icons.Default.MoreVert,
                    contentDescription = "More",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // ── Body: Text Content ──
        if (post.content.isNotEmpty()) {
            // The gap and text appear only for non-empty content, so media-only posts have no
            // stray spacing.
            Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
            Text(
                text = post.content,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // ── Media ──
        if (mediaFiles.isNotEmpty()) {
            Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
            // Chooses the layout by count: exactly one file fills the width at 200dp high, while
            // two or more become a horizontal row of 200dp squares. An empty list never reaches
            // here because of the enclosing check.
            when {
                mediaFiles.size == 1 -> {
                    val url = mediaFiles.first().fileUrl
                    // An empty URL falls back to a placeholder. Its video or image icon follows
                    // the post's mediaType, not anything on the individual file.
                    if (url.isNotEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(200.dp)
                                .clip(SeldaroDesignSystem.shapes.small)
                        ) {
                            AsyncImageView(url)
                        }
                    } else {
                        MediaPlaceholder(
                            isVideo = post.mediaType == FeedMediaType.VIDEO,
                            modifier = Modifier.fillMaxWidth().height(200.dp)
                        )
                    }
                }
                else -> LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xs)
                ) {
                    // Keying by media id lets LazyRow keep each item's state when the list is
                    // replaced; LazyRow requires these keys to be unique within the list.
                    items(
                        mediaFiles,
                        key = { it.id }
                    ) { media ->
                        // Individual media item rendering
                        val itemModifier = Modifier
                            .size(200.dp)
                            .clip(SeldaroDesignSystem.shapes.small)
                        // Same rule as the single-file case: a blank URL draws a placeholder of
                        // the same size and shape.
                        if (media.fileUrl.isNotEmpty()) {
                            Box(modifier = itemModifier) {
                                AsyncImageView(media.fileUrl)
                            }
                        } else {
                            MediaPlaceholder(
                                isVideo = post.mediaType == FeedMediaType.VIDEO,
                                modifier = itemModifier
                            )
                        }
                    }
                }
            }
        }

        // ── Engagement Summary ──
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
        // SpaceBetween puts the like count at the start and the comment count at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Entries are trimmed and blanks dropped, so "u1, u2," gives 2 and an empty string
            // gives 0. The label pluralizes above one: 1 shows "1 like", 3 shows "3 likes".
            val likeCount = post.likes.split(",").filter { it.trim().isNotEmpty() }.size
            if (likeCount > 0) {
                Text(
                    text = "$likeCount like${if (likeCount > 1) "s" else ""}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // The zero-width spacer keeps a first child in the row, so SpaceBetween still
                // pushes a lone comment count to the end.
                Spacer(Modifier.width(SeldaroDesignSystem.spacing.none))
            }
            // Unlike likes, entries are not trimmed; only truly empty segments drop out, so
            // "c1,,c2" gives 2 and an empty string gives 0.
            val commentCount = post.commentIds.split(",").filter { it.isNotEmpty() }.size
            if (commentCount > 0) {
                Text(
                    text = "$commentCount comment${if (commentCount > 1) "s" else ""}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // ── Divider ──
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
        // A 0.5dp bar at 20% opacity serves as a hairline divider between the counts and the
        // actions.
        Box(
            Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f))
        )
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))

        // ── Action Bar: Like + Comment + Share ──
        // likes is a comma-separated list of user ids; match whole entries only
        val isLiked = post.likes.split(",").any { it.trim() == currentUserId }
        // SpaceEvenly spreads the three actions with equal gaps across the full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Like
            Row(
                modifier = Modifier
                    .clickable { onLike(post.id) }
                    .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The filled heart and error colour are driven only by post.likes; tapping calls
                // onLike without changing anything locally, so the icon updates only when a post
                // with new likes arrives.
                Icon(
                    if (isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = "Like",
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
                    tint = if (isLiked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(SeldaroDesignSystem.spacing.xs))
                Text(
                    text = "Like",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (isLiked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Comment
            Row(
                modifier = Modifier
                    .clickable { onComment(post.id) }
                    .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The comment icon has no active state and always uses the muted colour.
                Icon(
                    Icons.Default.ChatBubbleOutline,
                    contentDescription = "Comment",
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(SeldaroDesignSystem.spacing.xs))
                Text(
                    text = "Comment",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Share
            Row(
                modifier = Modifier
                    .clickable { onShare(post.id) }
                    .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Share mirrors the comment control: fixed icon and colour, with the tap forwarded
                // as post.id.
                Icon(
                    Icons.Default.Share,
                    contentDescription = "Share",
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(SeldaroDesignSystem.spacing.xs))
                Text(
                    text = "Share",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Draws a tinted rounded box with a centred play or image icon, used wherever a media file has no
 * URL. The caller's modifier sets the size; this function adds only clipping and background.
 */
@Composable
private fun MediaPlaceholder(
    isVideo: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before background so the fill follows the rounded shape.
    Box(
        modifier = modifier
            .clip(SeldaroDesignSystem.shapes.small)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            ,
        contentAlignment = Alignment.Center
    ) {
        // The icon is sized to the minimum touch token and drawn at 40% opacity so it reads as a
        // placeholder rather than a control.
        Icon(
            imageVector = if (isVideo) Icons.Default.PlayCircle else Icons.Default.Image,
            contentDescription = if (isVideo) "Video placeholder" else "Image placeholder",
            modifier = Modifier.size(SeldaroDesignSystem.spacing.minTouch),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
        )
    }
}
