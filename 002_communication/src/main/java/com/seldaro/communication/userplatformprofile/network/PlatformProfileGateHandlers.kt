/*
 * Lets a profile gate look up and create platform profiles through UserPlatformProfileNetwork.
 * Each request goes straight to retrieveAsync or createAsync, and the network's Result is returned
 * unchanged. Failures therefore reach the gate as Result failures and are not handled here.
 */
package com.seldaro.communication.userplatformprofile.network

import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.PlatformProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest
import com.seldaro.ui.component.profilegate.ProfileGateHandlers

/**
 * Adapts platform profile networking to the profile gate contract.
 */
class PlatformProfileGateHandlers(
    private val network: UserPlatformProfileNetwork
) : ProfileGateHandlers<RetrievePlatformProfileRequest, CreatePlatformProfileRequest, PlatformProfileResponse> {

    /**
     * Retrieves current profile state.
     */
    override suspend fun retrieve(request: RetrievePlatformProfileRequest): Result<PlatformProfileResponse> {
        return network.retrieveAsync(request)
    }

    /**
     * Creates profile state.
     */
    override suspend fun create(request: CreatePlatformProfileRequest): Result<PlatformProfileResponse> {
        // Create uses the same network instance as retrieve, the one given at construction.
        return network.createAsync(request)
    }
}
