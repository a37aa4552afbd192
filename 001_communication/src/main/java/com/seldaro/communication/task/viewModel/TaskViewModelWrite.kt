package com.seldaro.communication.task.viewModel

import com.seldaro.communication.task.repository.WriteTicket
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.log.SeldaroLogger
import kotlin.jvm.internal.Ref

/** Runs one confirmed write's server exchange, then settles its ticket exactly once. */
internal suspend fun TaskViewModel.writeSettled(
    ticket: WriteTicket,
    send: suspend (SeldaroTask) -> TaskResponse,
    select: Boolean,
    settled: Ref.BooleanRef,
    onResult: (SeldaroTask?) -> Unit,
    taskId: String,
    failure: String?,
) {
    // A ticket that is no longer current skips the server exchange and falls through to failWrite.
    val response = if (repository.isCurrent(ticket)) {
        send(repository.confirmedFor(ticket))
    } else null
    val task = response?.payload?.task
    val applied = task != null && repository.completeWrite(ticket, task, select) != null

    if (task != null && applied) {
        settled.element = true
        persist(listOf(task))
        onResult(task)
        return
    }

    repository.failWrite(ticket)
    settled.element = true
    if (task == null) SeldaroLogger.e("TaskViewModel", "write failed for taskId=$taskId")
    // Only a missing task on a still-current ticket surfaces the error; a task that completeWrite
    // rejects fails without one.
    if (failure != null && task == null && repository.isCurrent(ticket)) {
        _error.value = failure
    }
    onResult(null)
}
