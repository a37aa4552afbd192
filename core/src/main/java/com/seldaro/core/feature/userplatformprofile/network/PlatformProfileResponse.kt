package com.seldaro.core.feature.userplatformprofile.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

/** Answer of both platform-profile operations; a null payload means the user has no platform profile yet. */
@Serializable
data class PlatformProfileResponse(
    val status: String = "",
    val message: String = "",
    val payload: SeldaroUser? = null,
)
