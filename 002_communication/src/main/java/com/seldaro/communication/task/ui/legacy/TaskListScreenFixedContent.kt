/*
 * Supplies the fixed Compose pieces of the task list screen: an add icon, a round floating action
 * button that opens task creation, a search placeholder, a search icon and a filter icon. Each
 * piece is a private composable, wrapped once in a stored lambda when the object initializes. The
 * public getters hand out those stored lambdas, ready to be passed as slot content.
 */
package com.seldaro.communication.task.ui.legacy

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
import androidx.compose.ui.Modifier

import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

internal object TaskListScreenFixedContent {
    private val createTaskIconLambda: @Composable () -> Unit = {
        createTaskIcon()
    }

    /**
     * "Create Task" icon shown inside the floating action button.
     */
    @Composable
    private fun createTaskIcon() {
        Icon(imageVector=Icons.Filled.Add,contentDescription="Create Task",tint=MaterialTheme.colorScheme.onPrimary)
    }

    private val createFabLambda: @Composable () -> Unit = {
        createFab()
    }

    /**
     * Round floating action button that opens the create-task form.
     */
    @Composable
    private fun createFab() {
        // On click, the shared AppNavigator navigates to "friendly/tasks/create" with a new
        // NavArgs(). The button's size comes from the design system's touchPlus spacing, and its
        // content slot reuses createTaskIconLambda, so the icon inside matches
        // getCreateTaskIcon().
        FloatingActionButton(onClick={ AppNavigator.shared().navigate("friendly/tasks/create",NavArgs()) },modifier=Modifier.size(SeldaroDesignSystem.spacing.touchPlus),shape=CircleShape,containerColor=MaterialTheme.colorScheme.primary, content=createTaskIconLambda)
    }

    private val searchPlaceholderLambda: @Composable () -> Unit = {
        searchPlaceholder()
    }

    @Composable
    private fun searchPlaceholder() {
        Text(text="Search here...",
            color=MaterialTheme.colorScheme.onSurfaceVariant)
    }

    private val searchIconLambda: @Composable () -> Unit = {
        searchIcon()
    }

    @Composable
    private fun searchIcon() {
        Icon(imageVector=Icons.Filled.Search,contentDescription="Search",tint=MaterialTheme.colorScheme.onSurfaceVariant)
    }

    private val filterIconLambda: @Composable () -> Unit = {
        filterIcon()
    }

    @Composable
    private fun filterIcon() {
        // This is tinted onPrimary like the add icon, while the search placeholder and search icon
        // use onSurfaceVariant.
        Icon(imageVector=Icons.Filled.Tune,contentDescription="Filter",tint=MaterialTheme.colorScheme.onPrimary)
    }


    /**
     * Each getter returns the stored lambda field, so repeated calls yield the same instance
     * rather than a new lambda.
     */
    fun getCreateTaskIcon(): @Composable () -> Unit = createTaskIconLambda

    fun getCreateFab(): @Composable () -> Unit = createFabLambda

    fun getSearchPlaceholder(): @Composable () -> Unit = searchPlaceholderLambda

    fun getSearchIcon(): @Composable () -> Unit = searchIconLambda

    fun getFilterIcon(): @Composable () -> Unit = filterIconLambda
}
