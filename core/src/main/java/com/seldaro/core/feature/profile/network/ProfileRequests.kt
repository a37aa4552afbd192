package com.seldaro.core.feature.profile.network

import kotlinx.serialization.Serializable

/** Body of POST /api/profile/UPDATE_PROFILE. A null field is left unchanged. */
@Serializable
data class UpdateProfileRequest(
    val userId: String = "",
    val name: String? = null,
    val mobile: String? = null,
    val whatsapp: String? = null,
    val email: String? = null,
    val gender: Int? = null,
)
