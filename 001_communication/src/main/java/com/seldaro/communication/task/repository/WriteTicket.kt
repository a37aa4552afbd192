package com.seldaro.communication.task.repository

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

/**
 * Identifies one write to a task: its epoch, its write id, the job of the write before it
 * ([previous]) and the job that completes when this write is finished ([done]).
 */
internal class WriteTicket(
    val taskId: String,
    val epoch: Long,
    val writeId: Long,
    val previous: Job?,
    val done: CompletableJob
)
