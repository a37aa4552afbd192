package com.seldaro.communication.event.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * onPrimary matches the FAB's primary containerColor set in lambda-8, which uses this as its
 * content.
 */
internal val `lambda-7`: @Composable () -> Unit = @Composable {Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Create Event",
                    tint = MaterialTheme.colorScheme.onPrimary
                )}

/**
 * remember keeps one onClick instance across recompositions instead of allocating a new lambda
 * each time. Tapping it navigates to the create route with empty NavArgs.
 */
@Suppress("PrivatePropertyName")
internal val `lambda-8`: @Composable () -> Unit = @Composable {FloatingActionButton(
                onClick = remember { { AppNavigator.shared().navigate("friendly/events/create", NavArgs()) } },
                modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus),
                shape = CircleShape,
                containerColor = MaterialTheme.colorScheme.primary,
                content = `lambda-7`
            )}

/**
 * Hint shown while the search field is empty.
 */
@Suppress("PrivatePropertyName")
internal val `lambda-9`: @Composable () -> Unit = @Composable {Text(
                        text = "Search here...",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )}

@Suppress("PrivatePropertyName")
internal val `lambda-10`: @Composable () -> Unit = @Composable {Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "Search",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )}

/**
 * Unlike the search icon, this is tinted onPrimary, so it needs a primary-coloured background to
 * stay visible.
 */
@Suppress("PrivatePropertyName")
internal val `lambda-11`: @Composable () -> Unit = @Composable {Icon(
                    imageVector = Icons.Default.Tune,
                    contentDescription = "Filter",
                    tint = MaterialTheme.colorScheme.onPrimary
                )}
