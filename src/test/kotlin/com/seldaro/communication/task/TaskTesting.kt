/*
 * Blocking helpers that create and list tasks on the server through TaskNetwork as the signed-in
 * user, so tests can set up and check server state without the UI.
 */
package com.seldaro.communication.task

import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.network.CreateTaskRequest
import com.seldaro.core.feature.task.network.RetrieveTaskRequest
import kotlinx.coroutines.runBlocking

/** A task the signed-in user creates on the server. */
fun seedTask(title: String, status: String = "", description: String = "", subtasks: List<SubTask> = emptyList()): SeldaroTask =
    runBlocking {
        // status and description are sent as given, empty when omitted.
        val request = CreateTaskRequest(title, description, status = status, subtasks = subtasks)
        // getOrThrow and the two !! make a failed call, a missing payload or a missing task throw.
        TaskNetwork.shared().createAsync(request).getOrThrow().payload!!.task!!
    }

/** The tasks the server lists for [user]. */
fun serverTasks(user: String): List<SeldaroTask> =
    runBlocking { TaskNetwork.shared().retrieveAsync(RetrieveTaskRequest(user)).getOrThrow().payload!!.tasks }
