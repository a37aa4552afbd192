package com.seldaro.communication.profile.repository.legacy

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages profile state.
 *
 */
class ProfileRepository: IProfileRepository {
    /**
     * Starts as a default SeldaroUser, so profile always has a value before setProfile runs.
     */
    private val _profileState = MutableStateFlow<SeldaroUser>(value = SeldaroUser())
    override val profile: StateFlow<SeldaroUser> get() = _profileState

    /**
     * Only this module can replace the profile. Setting an equal value emits nothing.
     */
    internal fun setProfile(value: SeldaroUser) {
        _profileState.value = value
    }
}
