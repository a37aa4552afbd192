package com.seldaro.communication.task.viewModel

import com.seldaro.communication.task.repository.WriteTicket
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.log.SeldaroLogger
import kotlin.jvm.internal.Ref

internal class DeleteSuspendLambda(
    private val viewModel: TaskViewModel,
    private val ticket: WriteTicket,
    private val settled: Ref.BooleanRef,
    private val id: String,
    private val onResult: (Boolean) -> Unit
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val ok: Boolean
        // Only hit the network while this write is still the current one
        val response: TaskResponse? =
            if (viewModel.repository.isCurrent(ticket))
                call(DeleteResponseSuspendLambda(viewModel, id))
            else null
        // Marked on every path, including a stale ticket that never called the network, before any
        // state changes.
        settled.element = true
        // A null response covers both a failed call and a skipped stale write. Both release the
        // ticket through failWrite.
        if (response != null) {
            ok = true
            viewModel.repository.applyDeleted(id)
            viewModel.dropFromCache(id)
        } else {
            ok = false
            viewModel.repository.failWrite(ticket)
            SeldaroLogger.e("TaskViewModel", "delete: null response for id=$id")
            // Shown only if no newer write has replaced this one.
            if (viewModel.repository.isCurrent(ticket))
                viewModel._error.value = "Failed to delete task"
        }
        // Runs after the repository and cache have been updated.
        onResult(ok)
    }
}
