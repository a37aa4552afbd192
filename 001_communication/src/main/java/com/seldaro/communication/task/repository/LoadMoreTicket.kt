package com.seldaro.communication.task.repository

import com.seldaro.communication.task.viewModel.TaskFilter

/** Identifies one load-more request: the list generation, filter, user and page it was made for. */
internal class LoadMoreTicket(
    val generation: Long,
    val filter: TaskFilter,
    val userId: String,
    val page: Int
)
