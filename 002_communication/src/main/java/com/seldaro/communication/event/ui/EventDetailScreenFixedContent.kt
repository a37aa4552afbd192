/*
 * Holds fixed pieces of composable UI as top-level lambda values, so each piece is one shared
 * instance rather than a new lambda written at every call site. Two of them have the type
 * LazyItemScope.() -> Unit, so they can be passed straight in as the content of a lazy-list item.
 * The other four are plain slot lambdas: three icons and the composer's placeholder text.
 */
package com.seldaro.communication.event.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Draws a faint divider, onSurfaceVariant at 20% alpha, followed by an md-sized gap so the next
 * item doesn't sit right against the line.
 */
internal val dividerWithGapItem: @Composable LazyItemScope.() -> Unit = @Composable {HorizontalDivider(
            thickness = DividerDefaults.Thickness,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f)
        );Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))}

/**
 * Blank trailing list item whose height comes from the design system's fabBottomSafe spacing
 * token.
 */
internal val fabBottomSpacerItem: @Composable LazyItemScope.() -> Unit = @Composable {Spacer(
            modifier = Modifier.height(SeldaroDesignSystem.spacing.fabBottomSafe)
        )}

/**
 * The contentDescription strings are the labels that accessibility services announce for these
 * icons.
 */
internal val cameraIcon: @Composable () -> Unit = @Composable {Icon(
                    imageVector = Icons.Default.CameraAlt,
                    contentDescription = "Camera",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )}

internal val attachIcon: @Composable () -> Unit = @Composable {Icon(
                    imageVector = Icons.Default.AttachFile,
                    contentDescription = "Attach",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )}

internal val composerPlaceholder: @Composable () -> Unit = @Composable {Text(
                text = "Ask a question or post an update...",
                style = MaterialTheme.typography.labelSmall
            )}

/**
 * Tinted onPrimary, so it expects a primary-coloured background. The AutoMirrored icon flips in
 * right-to-left layouts.
 */
internal val sendIcon: @Composable () -> Unit = @Composable {Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send",
            modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
            tint = MaterialTheme.colorScheme.onPrimary
        )}
