package com.seldaro.communication.task.viewModel

import kotlinx.coroutines.CoroutineScope

// Loads one user's tasks from storage for the given generation.
internal class RetrieveLambda(private val viewModel: TaskViewModel, private val generation: Long,
                              private val userId: String) {
 suspend operator fun invoke(scope: CoroutineScope) {
  // generation and userId are passed on unchanged to loadFromStorage.
  viewModel.loadFromStorage(generation, userId)
 }
}
