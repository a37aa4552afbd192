/*
 * Shows an inbound call as either a ringing layout or in-call content, switched by a local
 * accepted flag. IncomingCallScreen.Content keeps a view model and a display name, and looks the
 * name up in a coroutine that can replace it after the first frame. RingingContent gets two
 * callbacks: Accept calls join and Decline calls decline on the view model. It lays out a gradient
 * hero with an initial badge above a row holding DeclineButton and PremiumCTA. After Accept,
 * hanging up calls leave before navigating back.
 */
package com.seldaro.communication.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.call.viewModel.InCallViewModel
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.premium.PremiumCTA
import com.seldaro.ui.component.premium.seldaroPress
import com.seldaro.ui.component.signature.GradientHero
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Incoming-call screen: shows who is calling (name resolved from the
 * configured `ParticipantProvider`, falling back to the passed name, then
 * to "Unknown caller"), Accept (joins the room and shows the in-call
 * content) or Decline. [roomId] is the ringing call's id, the room its parties join.
 */
class IncomingCallScreen(
    private val roomId: String,
    private val callerName: String = "",
    private val callerId: String = "",
    private val isVideo: Boolean = false,
) {

    @Composable
    fun Content() {
        // roomId is the key given to rememberViewModel, and the factory takes no arguments, so the
        // room reaches the view model only through the join, decline and leave calls below.
        val viewModel = rememberViewModel(roomId) { InCallViewModel() }
        // Held with plain remember, so it lasts only as long as this composition. Only Accept
        // changes it, from false to true, and nothing sets it back.
        var accepted by remember { mutableStateOf(false) }
        // Seeded once from callerName. remember has no key here, so a different callerName on a
        // later recomposition would not reset it.
        var resolvedName by remember { mutableStateOf(callerName) }

        // Resolve the display name from the configured ParticipantProvider
        // when wired; otherwise keep the passed-in name.
        LaunchedEffect(callerId) {
            // A blank callerId skips the lookup entirely. For example, callerId "" with callerName
            // "Ada" keeps "Ada". The effect is keyed on callerId, so it runs again only when the
            // id changes.
            if (callerId.isNotBlank()) {
                // A null participantProvider makes the whole block a no-op.
                SeldaroCommunication.shared().config.participantProvider
                    ?.let { provider ->
                        val p = provider.resolve(callerId)
                        // A null result keeps the current name. A non-null participant replaces it
                        // even when its displayName is blank, and then the ringing UI falls back
                        // to "Unknown caller".
                        if (p != null) resolvedName = p.displayName
                    }
            }
        }

        // Reads accepted, so setting it in onAccept recomposes into the in-call branch.
        if (accepted) {
            // leave runs before navigating back, so the room is left even though the screen is
            // going away.
            InCallContent(viewModel = viewModel, onHangUp = {
                viewModel.leave()
                AppNavigator.shared().navigateBackSafe()
            })
        } else {
            // Decline tells the caller and navigates back; no leave is needed because join runs only on Accept.
            RingingContent(
                callerName = resolvedName.ifBlank { "Unknown caller" },
                isVideo = isVideo,
                onAccept = {
                    viewModel.join(roomId)
                    accepted = true
                },
                onDecline = {
                    viewModel.decline(roomId)
                    AppNavigator.shared().navigateBackSafe()
                },
            )
        }
    }
}

/**
 * Full-screen ringing UI for inbound voice/video calls.
 * Caller info, Accept/Decline actions.
 */
@Composable
internal fun RingingContent(
    callerName: String,
    isVideo: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // All sizes below come from the design-system spacing tokens, not literal dp values.
    val spacing = SeldaroDesignSystem.spacing
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SeldaroDesignSystem.colorScheme.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Signature gradient hero with caller badge.
        GradientHero {
            // Fills the hero and centres the badge, name and subtitle vertically and horizontally.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(spacing.xl),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(spacing.celebration)
                        .clip(SeldaroDesignSystem.shapes.circle)
                        .background(SeldaroDesignSystem.colorScheme.secondaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    // Trims, takes the first character and uppercases it: "  ada " gives "A".
                    // Content always passes a non-blank name, so from there the badge shows a
                    // letter, for example "U" for "Unknown caller".
                    val initial = callerName.trim().firstOrNull()?.uppercaseChar()?.toString().orEmpty()
                    if (initial.isNotEmpty()) {
                        Text(
                            text = initial,
                            style = SeldaroDesignSystem.typography.headlineMedium,
                            color = SeldaroDesignSystem.colorScheme.onSecondaryContainer,
                        )
                    } else {
                        // Used only for a blank or all-whitespace name. It is decorative, so it
                        // has no content description.
                        Icon(
                            Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size(SeldaroDesignSystem.icons.hero),
                            tint = SeldaroDesignSystem.colorScheme.onSecondaryContainer,
                        )
                    }
                }
                Spacer(Modifier.height(spacing.lg))
                // Kept to one line and ellipsized, so a long name cannot push the subtitle down.
                Text(
                    text = callerName,
                    style = SeldaroDesignSystem.typography.headlineSmall,
                    color = SeldaroDesignSystem.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(spacing.xs))
                // isVideo only changes this subtitle; the layout and actions are the same for
                // voice and video.
                Text(
                    text = if (isVideo) "Incoming video call…" else "Incoming voice call…",
                    style = SeldaroDesignSystem.typography.bodyMedium,
                    color = SeldaroDesignSystem.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Takes all remaining height, which pushes the button row towards the bottom.
        Spacer(Modifier.weight(1f))

        // Accept / Decline.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.xl),
            horizontalArrangement = Arrangement.spacedBy(spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decline — circular error-coloured surface. Accept — the signature call-to-action.
            DeclineButton(onClick = onDecline)
            // weight(1f) gives Accept all the row width left after the fixed-size decline circle
            // and the spacedBy gap.
            PremiumCTA(
                text = "Accept",
                onClick = onAccept,
                modifier = Modifier.weight(1f),
                leadingIcon = Icons.Default.Call,
            )
        }

        // Keeps the buttons a fixed token distance above the bottom edge.
        Spacer(Modifier.height(spacing.huge))
    }
}

/**
 * Circular decline control sized by the touchPlus token. The whole surface is the press target
 * through seldaroPress; it shows the hang-up icon.
 */
@Composable
private fun DeclineButton(onClick: () -> Unit) {
    // Size is set on the Surface itself, so the circle and its press target are the same touchPlus
    // square.
    Surface(
        shape = SeldaroDesignSystem.shapes.circle,
        color = SeldaroDesignSystem.colorScheme.error,
        tonalElevation = SeldaroDesignSystem.elevation.e2,
        modifier = Modifier
            .size(SeldaroDesignSystem.spacing.touchPlus)
            .seldaroPress(onClick = onClick),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The Surface has no text, so this description is what accessibility services announce
            // for the control.
            Icon(Icons.Default.CallEnd, contentDescription = "Decline", tint = SeldaroDesignSystem.colorScheme.onError)
        }
    }
}
