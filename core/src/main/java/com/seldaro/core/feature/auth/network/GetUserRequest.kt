package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

/** Body of POST /api/auth/GET_USER. */
@Serializable
data class GetUserRequest(
    val userId: String = "",
)
