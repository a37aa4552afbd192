/*
 * Declares the network operations for tasks and subtasks as suspending calls that hand their
 * outcome to an onResult callback instead of returning it. Delete takes a bare id, and every other
 * call takes a request object. Only retrieve yields a TaskListResponse; the rest yield a
 * TaskResponse. The callback type accepts null, so every caller must handle a null response.
 */
package com.seldaro.communication.task.network

import com.seldaro.core.feature.task.network.AddSubtaskRequest
import com.seldaro.core.feature.task.network.CreateTaskRequest
import com.seldaro.core.feature.task.network.DeleteSubtaskRequest
import com.seldaro.core.feature.task.network.RetrieveTaskRequest
import com.seldaro.core.feature.task.network.TaskListResponse
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateSubtaskRequest
import com.seldaro.core.feature.task.network.UpdateTaskRequest

interface ITaskNetwork {

    suspend fun create(
        request: CreateTaskRequest,
        onResult: (TaskResponse?) -> Unit,
    )

    suspend fun retrieve(
        request: RetrieveTaskRequest,
        onResult: (TaskListResponse?) -> Unit,
    )

    suspend fun update(
        request: UpdateTaskRequest,
        onResult: (TaskResponse?) -> Unit,
    )

    suspend fun delete(
        id: String,
        onResult: (TaskResponse?) -> Unit,
    )

    /**
     * The subtask calls report through the same TaskResponse callback type as whole-task calls.
     */
    suspend fun addSubtask(
        request: AddSubtaskRequest,
        onResult: (TaskResponse?) -> Unit,
    )

    suspend fun updateSubtask(
        request: UpdateSubtaskRequest,
        onResult: (TaskResponse?) -> Unit,
    )

    suspend fun deleteSubtask(
        request: DeleteSubtaskRequest,
        onResult: (TaskResponse?) -> Unit,
    )
}
