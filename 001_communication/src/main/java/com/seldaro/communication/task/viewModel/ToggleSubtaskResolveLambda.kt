package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.network.TaskResponse

// Uses the confirmed task when there is one, otherwise falls back to the base task.
internal class ToggleSubtaskResolveLambda(private val base: SeldaroTask, private val viewModel: TaskViewModel,
                                          private val taskId: String,
                                          private val toggle: (SeldaroTask) -> SeldaroTask) {
 suspend operator fun invoke(confirmed: SeldaroTask?): TaskResponse {
  // When confirmed is non-null, base is ignored, so the toggle is applied to the confirmed
  // subtasks.
  val source = confirmed ?: base
  return call(ToggleSubtaskUpdateLambda(viewModel, taskId, toggle, source)::invoke)
 }
}
