/*
 * Decodes an envelope around a single SeldaroUser.
 */
package com.seldaro.core.feature.auth.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

/**
 * A missing payload decodes to null.
 */
@Serializable
data class GetUserResponse(
    val status: String = "",
    val message: String = "",
    val payload: SeldaroUser? = null,
)
