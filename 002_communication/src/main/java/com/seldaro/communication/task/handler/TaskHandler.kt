package com.seldaro.communication.task.handler

import com.seldaro.communication.task.repository.TaskRepository
import com.seldaro.core.di.SeldaroKoin

class TaskHandler: ITaskHandler {
    companion object {
        fun shared(): TaskHandler =
            SeldaroKoin.get()
    }

    /**
     * Resolved at construction, so SeldaroKoin must be started first.
     */
    val repository: TaskRepository = SeldaroKoin.get()
}
