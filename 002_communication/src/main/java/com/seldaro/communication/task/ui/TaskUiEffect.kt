package com.seldaro.communication.task.ui

/** One-off effects a task screen acts on. */
sealed interface TaskUiEffect {
    /** Leave the screen: the task it showed is gone. */
    data object NavigateBack : TaskUiEffect
}
