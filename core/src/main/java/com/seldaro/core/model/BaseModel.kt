package com.seldaro.core.model

/** Fields every stored entity carries; data-class copies keep them through [com.seldaro.core.extension.preserveBase]. */
interface BaseModel {
    var id: String
    var createdAt: String
    var updatedAt: String
}
