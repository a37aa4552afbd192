package com.seldaro.core.feature.mediaFile.model

import com.seldaro.core.model.BaseModel
import kotlinx.serialization.Serializable

/** A file stored by the media service, attached to an entity such as a feed post. */
@Serializable
data class MediaFile(
    override var id: String = "",
    val fileUrl: String = "",
    val mimeType: String = "",
    val entityId: String = "",
    override var createdAt: String = "",
    override var updatedAt: String = "",
) : BaseModel
