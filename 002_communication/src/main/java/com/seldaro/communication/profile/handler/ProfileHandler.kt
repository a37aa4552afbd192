package com.seldaro.communication.profile.handler

import com.seldaro.communication.profile.repository.ProfileRepository
import com.seldaro.core.di.SeldaroKoin

/**
 * Provides profile data operations to the application.
 *
 */
class ProfileHandler: IProfileHandler {
    /**
     * Returns whatever SeldaroKoin resolves for ProfileHandler.
     */
    companion object { fun shared() = SeldaroKoin.get<ProfileHandler>() }

    /**
     * Resolved once, when this handler is constructed.
     */
    val repository: ProfileRepository = SeldaroKoin.get()
}
