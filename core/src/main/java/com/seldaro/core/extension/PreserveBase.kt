package com.seldaro.core.extension

import com.seldaro.core.model.BaseModel

/** Copies the base fields of [from] onto this copy where this copy left them blank. */
fun <T : BaseModel> T.preserveBase(from: T): T = apply {
    if (id.isBlank()) id = from.id
    if (createdAt.isBlank()) createdAt = from.createdAt
    if (updatedAt.isBlank()) updatedAt = from.updatedAt
}

/** Copies the base fields of [from] onto this copy unconditionally. */
fun <T : BaseModel> T.preserveBaseExact(from: T): T = apply {
    id = from.id
    createdAt = from.createdAt
    updatedAt = from.updatedAt
}
