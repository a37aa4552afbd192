package com.seldaro.core.feature.userplatformprofile.network

import kotlinx.serialization.Serializable

/** Body of POST /api/profile/platform/RETRIEVE_PLATFORM_PROFILE. */
@Serializable
data class RetrievePlatformProfileRequest(
    val userId: String = "",
)

/** Body of POST /api/profile/platform/CREATE_PLATFORM_PROFILE. */
@Serializable
data class CreatePlatformProfileRequest(
    val userId: String = "",
    val name: String = "",
)
