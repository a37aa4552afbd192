package com.seldaro.communication.userplatformprofile.network

import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.PlatformProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest

/**
 * Network abstraction for platform user profile endpoints.
 */
interface IUserPlatformProfileNetwork {
    /**
     * Creates a platform user profile.
     */
    suspend fun createAsync(request: CreatePlatformProfileRequest): Result<PlatformProfileResponse>

    /**
     * Retrieves platform user profiles.
     */
    suspend fun retrieveAsync(request: RetrievePlatformProfileRequest): Result<PlatformProfileResponse>
}
