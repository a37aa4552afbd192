package com.seldaro.communication.profile.repository.legacy

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.coroutines.flow.StateFlow

/**
 * Provides state management for profile data.
 *
 */
interface IProfileRepository {
    /**
     * A StateFlow always holds a value, so new collectors receive the current profile at once.
     */
    val profile: StateFlow<SeldaroUser>
}
