package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.network.TaskResponse

/**
 * Network step of a delete. DeleteSuspendLambda runs it only while its ticket is current.
 */
internal class DeleteResponseSuspendLambda(
    private val viewModel: TaskViewModel,
    private val id: String
) : suspend ((TaskResponse) -> Unit) -> Unit {
    override suspend operator fun invoke(done: (TaskResponse) -> Unit) {
        viewModel.network.delete(id, done)
    }
}
