/*
 * Decodes an envelope around a SeldaroUser.
 */
package com.seldaro.core.feature.profile.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

/**
 * A missing payload decodes to null.
 */
@Serializable
data class UpdateProfileResponse(
    val status: String = "",
    val message: String = "",
    val payload: SeldaroUser? = null,
)
