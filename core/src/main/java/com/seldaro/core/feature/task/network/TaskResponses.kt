package com.seldaro.core.feature.task.network

import com.seldaro.core.feature.task.model.SeldaroTask
import kotlinx.serialization.Serializable

/** Answer of every single-task operation. */
@Serializable
data class TaskResponse(
    val status: String = "",
    val message: String = "",
    val payload: TaskPayload? = null,
)

@Serializable
data class TaskPayload(
    val task: SeldaroTask? = null,
)

/** Answer of POST /api/task/list. */
@Serializable
data class TaskListResponse(
    val status: String = "",
    val message: String = "",
    val payload: TaskListPayload? = null,
)

/** One page of tasks; [total] counts the matches across all pages. */
@Serializable
data class TaskListPayload(
    val tasks: List<SeldaroTask> = emptyList(),
    val total: Long = 0L,
)
