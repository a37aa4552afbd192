/*
 * Adds the app's own screens to a navigation graph: each route constant maps to a newly built
 * screen object whose Content draws the destination. Main passes this function into
 * CommunicationNavGraph, so these routes sit beside the chat routes in one graph.
 */
package com.seldaro.app

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.seldaro.communication.event.ui.CreateEventScreen
import com.seldaro.communication.event.ui.EventDetailScreen
import com.seldaro.communication.event.ui.EventListScreen
import com.seldaro.communication.feed.ui.CreatePostScreen
import com.seldaro.communication.feed.ui.FeedScreen
import com.seldaro.communication.job.ui.FindWorkScreen
import com.seldaro.communication.job.ui.JobDetailScreen
import com.seldaro.communication.job.ui.JobPostScreen
import com.seldaro.communication.profile.ui.EditProfileScreen
import com.seldaro.communication.profile.ui.ProfileScreen
import com.seldaro.communication.seldaro.navigation.route.SeldaroAppNavRoute
import com.seldaro.communication.task.ui.CreateTaskScreen
import com.seldaro.communication.task.ui.TaskDetailScreen
import com.seldaro.communication.task.ui.TaskListScreen
import com.seldaro.ui.navigation.navigator.AppNavigator

/** The app's routes whose screens the module has; each screen reads its arguments through [AppNavigator]. */
internal fun NavGraphBuilder.appRoutes() {
    // The feed gets a snapshot of the navigator's latest arguments, taken on first composition of
    // this entry and kept through recomposition, so a later navigation elsewhere does not change
    // what this feed was opened with.
    composable(SeldaroAppNavRoute.feed) { FeedScreen(remember { AppNavigator.shared().latestArgs.value }).Content() }
    // Screen objects are not remembered: each recomposition of a destination builds a new one, so
    // state kept on the instance does not last.
    composable(SeldaroAppNavRoute.createPost) { CreatePostScreen().Content() }
    composable(SeldaroAppNavRoute.events) { EventListScreen().Content() }
    composable(SeldaroAppNavRoute.eventDetail) { EventDetailScreen().Content() }
    composable(SeldaroAppNavRoute.createEvent) { CreateEventScreen().Content() }
    composable(SeldaroAppNavRoute.tasks) { TaskListScreen().Content() }
    composable(SeldaroAppNavRoute.taskDetail) { TaskDetailScreen().Content() }
    composable(SeldaroAppNavRoute.createTask) { CreateTaskScreen().Content() }
    composable(SeldaroAppNavRoute.findWork) { FindWorkScreen().Content() }
    composable(SeldaroAppNavRoute.jobDetail) { JobDetailScreen().Content() }
    composable(SeldaroAppNavRoute.jobPost) { JobPostScreen().Content() }
    composable(SeldaroAppNavRoute.profile) { ProfileScreen().Content() }
    composable(SeldaroAppNavRoute.editProfile) { EditProfileScreen().Content() }
}
