package com.seldaro.stub.server

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.TaskPriority
import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.core.feature.task.network.AddSubtaskRequest
import com.seldaro.core.feature.task.network.CreateTaskRequest
import com.seldaro.core.feature.task.network.DeleteSubtaskRequest
import com.seldaro.core.feature.task.network.RetrieveTaskRequest
import com.seldaro.core.feature.task.network.TaskListPayload
import com.seldaro.core.feature.task.network.TaskListResponse
import com.seldaro.core.feature.task.network.TaskPayload
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateSubtaskRequest
import com.seldaro.core.feature.task.network.UpdateTaskRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * `/api/task/...`: tasks in memory, each seen by its creator (`assignedBy`) and its assignees (`assignedTo`, comma
 * separated). A deleted task keeps its row with `isDeleted = 1` and is no longer listed or changed.
 */
fun Route.taskRoutes(state: StubState) {
    val tasks = HashMap<String, SeldaroTask>()
    var lastMillis = 0L
    val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /** Now, strictly later than the last stamp handed out, so newest-first order is total. */
    fun now(): String {
        lastMillis = maxOf(System.currentTimeMillis(), lastMillis + 1)
        return iso.format(Instant.ofEpochMilli(lastMillis))
    }

    fun SeldaroTask.assignee(user: String) = assignedTo.split(',').any { it.trim() == user }

    /** Applies [edit] to the live task [id] the caller may see; null when there is none or [edit] refuses. */
    fun change(caller: String, id: String?, edit: (SeldaroTask) -> SeldaroTask?): SeldaroTask? = synchronized(tasks) {
        val task = tasks[id]?.takeIf { it.isDeleted != 1 && (it.assignedBy == caller || it.assignee(caller)) }
        task?.let(edit)?.copy(updatedAt = now())?.also { tasks[it.id] = it }
    }

    suspend fun ApplicationCall.respondTask(task: SeldaroTask?) =
        if (task == null) respondEnvelope(status = HttpStatusCode.NotFound, message = "no such task or subtask")
        else respond(TaskResponse("SUCCESS", "", TaskPayload(task)))

    suspend fun ApplicationCall.badValue(status: String, priority: String): Boolean {
        val bad = listOf(status to TaskStatus.entries.map { it.value }, priority to TaskPriority.entries.map { it.value })
            .firstOrNull { (value, known) -> value.isNotEmpty() && value !in known }?.first ?: return false
        respondEnvelope(status = HttpStatusCode.BadRequest, message = "unknown value $bad")
        return true
    }

    post("/api/task/create") {
        val caller = call.callerId()
        val request = call.receive<CreateTaskRequest>()
        if (call.badValue(request.status, request.priority)) return@post
        val task = state.once(caller, call.request.header("Idempotency-Key")) {
            synchronized(tasks) {
                val at = now()
                SeldaroTask(
                    id = UUID.randomUUID().toString(), title = request.title, description = request.description,
                    status = TaskStatus.entries.firstOrNull { it.value == request.status } ?: TaskStatus.TODO,
                    priority = TaskPriority.entries.firstOrNull { it.value == request.priority } ?: TaskPriority.MEDIUM,
                    dueDate = request.dueDate, assignedBy = caller.ifBlank { request.userId },
                    projectId = request.projectId, parentTaskId = request.parentTaskId, businessId = request.businessId,
                    subtasks = request.subtasks, createdAt = at, updatedAt = at,
                ).also { tasks[it.id] = it }
            }
        }
        call.respondTask(task)
    }

    post("/api/task/list") {
        val request = call.receive<RetrieveTaskRequest>()
        val user = call.callerId().ifBlank { request.userId }
        val statuses = request.status.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val personal = request.projectId.isBlank() && request.parentTaskId.isBlank() && request.businessId.isBlank()
        val matching = synchronized(tasks) { tasks.values.toList() }.filter { task ->
            task.isDeleted != 1 && (statuses.isEmpty() || task.status.value in statuses) &&
                (request.projectId.isBlank() || task.projectId == request.projectId) &&
                (request.parentTaskId.isBlank() || task.parentTaskId == request.parentTaskId) &&
                (request.businessId.isBlank() || task.businessId == request.businessId) &&
                (!personal || when (request.scope.uppercase()) {
                    "OWNED" -> task.assignedBy == user
                    "ASSIGNED" -> task.assignee(user)
                    else -> task.assignedBy == user || task.assignee(user)
                })
        }.sortedWith(compareByDescending<SeldaroTask> { it.createdAt }.thenByDescending { it.id })
        val limit = request.limit.coerceAtLeast(1)
        val page = matching.drop((request.page.coerceAtLeast(1) - 1) * limit).take(limit)
        call.respond(TaskListResponse("SUCCESS", "", TaskListPayload(page, matching.size.toLong())))
    }

    post("/api/task/update") {
        val request = call.receive<UpdateTaskRequest>()
        if (call.badValue(request.status, request.priority)) return@post
        fun pick(field: String, value: String, old: String) = if (field in request.clear) "" else value.ifEmpty { old }
        call.respondTask(change(call.callerId(), request.taskId) { task ->
            task.copy(
                title = request.title.ifEmpty { task.title },
                description = pick("description", request.description, task.description),
                status = TaskStatus.entries.firstOrNull { it.value == request.status } ?: task.status,
                priority = TaskPriority.entries.firstOrNull { it.value == request.priority } ?: task.priority,
                dueDate = pick("dueDate", request.dueDate, task.dueDate),
                startDate = pick("startDate", request.startDate, task.startDate),
                assignedTo = pick("assignedTo", request.assignedTo, task.assignedTo),
                projectId = pick("projectId", request.projectId, task.projectId),
                parentTaskId = pick("parentTaskId", request.parentTaskId, task.parentTaskId),
                businessId = request.businessId.ifEmpty { task.businessId },
                progress = request.progress ?: task.progress,
                subtasks = if ("subtasks" in request.clear) emptyList() else request.subtasks ?: task.subtasks,
            )
        })
    }

    post("/api/task/delete") {
        call.respondTask(change(call.callerId(), call.request.queryParameters["id"]) { it.copy(isDeleted = 1) })
    }

    post("/api/task/subtask/add") {
        val request = call.receive<AddSubtaskRequest>()
        call.respondTask(change(call.callerId(), request.taskId) { task ->
            // The same subtask id twice is one subtask.
            if (task.subtasks.any { it.id == request.subtask.id }) task else task.copy(subtasks = task.subtasks + request.subtask)
        })
    }

    post("/api/task/subtask/update") {
        val request = call.receive<UpdateSubtaskRequest>()
        call.respondTask(change(call.callerId(), request.taskId) { task ->
            if (task.subtasks.none { it.id == request.subtaskId }) return@change null
            task.copy(subtasks = task.subtasks.map { subtask ->
                if (subtask.id != request.subtaskId) return@map subtask
                val done = request.completed ?: subtask.isCompleted
                val status = when {
                    request.completed == null -> subtask.status
                    done -> TaskStatus.COMPLETED
                    subtask.status == TaskStatus.COMPLETED -> TaskStatus.TODO
                    else -> subtask.status
                }
                subtask.copy(title = request.title ?: subtask.title, isCompleted = done, status = status)
            })
        })
    }

    post("/api/task/subtask/delete") {
        val request = call.receive<DeleteSubtaskRequest>()
        call.respondTask(change(call.callerId(), request.taskId) { task ->
            task.copy(subtasks = task.subtasks.filterNot { it.id == request.subtaskId }).takeIf { it.subtasks != task.subtasks }
        })
    }
}
