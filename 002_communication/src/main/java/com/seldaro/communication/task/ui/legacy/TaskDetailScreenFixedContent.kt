/*
 * Supplies fixed pieces of a task detail screen as composable lambdas: a subtasks label, an
 * add-attachment tile, a divider, a spacer above a floating button, camera, attach and send icons,
 * and a comment placeholder. Each piece is a private composable wrapped once in a private val
 * lambda, and a public getter returns that same lambda instance on every call. Four pieces are
 * LazyItemScope extensions for lazy list items, and the other four take no receiver.
 */
package com.seldaro.communication.task.ui.legacy

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.seldaro.ui.theme.SeldaroDesignSystem

internal object TaskDetailScreenFixedContent {
    /**
     * Each lambda is created once, when the object initialises, so callers get a stable reference
     * instead of a new lambda per call.
     */
    private val subtasksLabelLambda: @Composable LazyItemScope.() -> Unit = {
        subtasksLabel()
    }

    /**
     * "Subtasks" section label.
     */
    @Composable
    private fun subtasksLabel() {
        Text(text="Subtasks",
            color=MaterialTheme.colorScheme.onSurfaceVariant,
            style=MaterialTheme.typography.labelSmall)
    }

    private val attachmentButtonLambda: @Composable LazyItemScope.() -> Unit = {
        attachmentButton()
    }

    /**
     * Bordered "Add attachment" tile; its click handler does nothing.
     */
    @Composable
    private fun attachmentButton() {
        // The tile is square with side rowHeight. Clip and border share shapes.small, so the
        // outline follows the clipped corners.
        Box(modifier=Modifier
            .size(SeldaroDesignSystem.spacing.rowHeight)
            .clip(SeldaroDesignSystem.shapes.small)
            .border(SeldaroDesignSystem.spacing.none, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha=0.3f), SeldaroDesignSystem.shapes.small)
            .clickable(onClick={  }),contentAlignment=Alignment.Center) {
            // The icon is sized by sectionGap, inside a tile sized by rowHeight.
            Icon(imageVector=Icons.Filled.Add,contentDescription="Add attachment",modifier=Modifier
                .size(SeldaroDesignSystem.spacing.sectionGap),tint=MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    private val dividerLambda: @Composable LazyItemScope.() -> Unit = {
        divider()
    }

    @Composable
    private fun divider() {
        // The divider is drawn at the default thickness in a faint onSurfaceVariant, with an md
        // spacer below it.
        HorizontalDivider(modifier=Modifier,
            thickness=DividerDefaults.Thickness,
            color=MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha=0.2f))
        Spacer(modifier=Modifier.height(SeldaroDesignSystem.spacing.md))
    }

    private val fabSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        fabSpacer()
    }

    @Composable
    private fun fabSpacer() {
        // Empty space of height fabBottomSafe, meant to sit at the end of a list.
        Spacer(modifier=Modifier.height(SeldaroDesignSystem.spacing.fabBottomSafe))
    }

    private val cameraIconLambda: @Composable () -> Unit = {
        cameraIcon()
    }

    @Composable
    private fun cameraIcon() {
        // Camera and attach icons share the onSurfaceVariant tint of the labels.
        Icon(imageVector=Icons.Filled.CameraAlt,contentDescription="Camera",tint=MaterialTheme.colorScheme.onSurfaceVariant)
    }

    private val attachIconLambda: @Composable () -> Unit = {
        attachIcon()
    }

    @Composable
    private fun attachIcon() {
        Icon(imageVector=Icons.Filled.AttachFile,contentDescription="Attach",tint=MaterialTheme.colorScheme.onSurfaceVariant)
    }

    private val commentPlaceholderLambda: @Composable () -> Unit = {
        commentPlaceholder()
    }

    @Composable
    private fun commentPlaceholder() {
        Text(text="Ask a question or post an update...",
            style=MaterialTheme.typography.labelSmall)
    }

    private val sendIconLambda: @Composable () -> Unit = {
        sendIcon()
    }

    @Composable
    private fun sendIcon() {
        // The send icon is sized xl and tinted onPrimary, unlike the other icons, which use
        // onSurfaceVariant.
        Icon(imageVector=Icons.AutoMirrored.Filled.Send,contentDescription="Send",modifier=Modifier
            .size(SeldaroDesignSystem.spacing.xl),tint=MaterialTheme.colorScheme.onPrimary)
    }


    /**
     * Each getter returns the stored lambda, never a new one.
     */
    fun getSubtasksLabel(): @Composable LazyItemScope.() -> Unit = subtasksLabelLambda

    fun getAttachmentButton(): @Composable LazyItemScope.() -> Unit = attachmentButtonLambda

    fun getDivider(): @Composable LazyItemScope.() -> Unit = dividerLambda

    fun getFabSpacer(): @Composable LazyItemScope.() -> Unit = fabSpacerLambda

    fun getCameraIcon(): @Composable () -> Unit = cameraIconLambda

    fun getAttachIcon(): @Composable () -> Unit = attachIconLambda

    fun getCommentPlaceholder(): @Composable () -> Unit = commentPlaceholderLambda

    fun getSendIcon(): @Composable () -> Unit = sendIconLambda
}
