package com.seldaro.communication.profile.repository

import com.seldaro.core.feature.auth.model.SeldaroUser

import kotlinx.coroutines.flow.StateFlow

/** The read-only profile contract. */
interface IProfileRepository {
    /**
     * Never null; reset leaves an empty user here, not null.
     */
    val profile: StateFlow<SeldaroUser>

    /** Clears the held profile back to an empty user. */
    fun reset()
}
