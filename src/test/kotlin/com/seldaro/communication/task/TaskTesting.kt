package com.seldaro.communication.task

import com.seldaro.communication.task.handler.ITaskHandler
import com.seldaro.communication.task.handler.TaskHandler
import com.seldaro.communication.task.network.ITaskNetwork
import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.communication.task.repository.ITaskRepository
import com.seldaro.communication.task.repository.TaskRepository
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.network.CreateTaskRequest
import com.seldaro.core.feature.task.network.RetrieveTaskRequest
import kotlinx.coroutines.runBlocking
import org.koin.dsl.bind
import org.koin.dsl.module

/** The definitions of the task feature in CommunicationModule. */
val taskModule = module {
    single { TaskHandler() } bind ITaskHandler::class
    single { TaskRepository() } bind ITaskRepository::class
    single { TaskNetwork() } bind ITaskNetwork::class
}

/** A task the signed-in user creates on the server. */
fun seedTask(title: String, status: String = "", description: String = "", subtasks: List<SubTask> = emptyList()): SeldaroTask =
    runBlocking {
        val request = CreateTaskRequest(title, description, status = status, subtasks = subtasks)
        TaskNetwork.shared().createAsync(request).getOrThrow().payload!!.task!!
    }

/** The tasks the server lists for [user]. */
fun serverTasks(user: String): List<SeldaroTask> =
    runBlocking { TaskNetwork.shared().retrieveAsync(RetrieveTaskRequest(user)).getOrThrow().payload!!.tasks }

fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
