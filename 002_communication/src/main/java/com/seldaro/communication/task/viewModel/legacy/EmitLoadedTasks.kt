package com.seldaro.communication.task.viewModel.legacy

import com.seldaro.core.feature.task.model.SeldaroTask

/** Emits a copy of the loaded tasks through the repository. */
internal suspend fun emitLoadedTasks(viewModel: TaskViewModel, data: List<SeldaroTask>) {
    // Copying means the emitted list shares no storage with data.
    viewModel.repository.emitAllTasks(ArrayList(data))
}
