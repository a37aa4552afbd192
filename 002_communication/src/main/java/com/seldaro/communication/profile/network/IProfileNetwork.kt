/*
 * Declares suspending calls that fetch and update a profile, each reporting its outcome through a
 * callback instead of a return value.
 */
package com.seldaro.communication.profile.network

import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.auth.network.GetUserResponse
import com.seldaro.core.feature.profile.network.UpdateProfileRequest
import com.seldaro.core.feature.profile.network.UpdateProfileResponse

/**
 * Provides network operations for profile retrieval and updates.
 *
 */
interface IProfileNetwork {
    /**
     * Callers must handle null, because onResult takes a nullable response in both calls.
     */
    suspend fun retrieve(request: GetUserRequest, onResult: (result: GetUserResponse?) -> Unit)
    suspend fun update(request: UpdateProfileRequest, onResult: (result: UpdateProfileResponse?) -> Unit)
}
