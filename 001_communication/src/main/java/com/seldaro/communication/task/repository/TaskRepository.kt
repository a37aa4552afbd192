package com.seldaro.communication.task.repository

import com.seldaro.core.feature.task.model.SeldaroTask

/** Newest first: `created_at` descending with id as the deterministic tie-break. */
private val NEWEST_FIRST = compareByDescending<SeldaroTask> { it.createdAt }
    .thenByDescending { it.id }
