package com.seldaro.core.feature.mediaFile.model

import kotlinx.serialization.Serializable

/** A file stored by the media service, attached to an entity such as a feed post. */
@Serializable
data class MediaFile(
    val id: String = "",
    val fileUrl: String = "",
)
