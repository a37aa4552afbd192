/*
 * Holds the current user in a StateFlow that starts as an empty SeldaroUser; setProfile and reset
 * each replace the whole value, and a value equal to the current one is not re-emitted.
 */
package com.seldaro.communication.profile.repository

import com.seldaro.core.feature.auth.model.SeldaroUser

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Module-internal read/write; consumers use the interface and only observe the state. */
class ProfileRepository : IProfileRepository {

    private val _profileState = MutableStateFlow(SeldaroUser())

    override val profile: StateFlow<SeldaroUser> get() = _profileState

    /**
     * Internal, so only this module can write; outside callers can only observe the flow or reset
     * it.
     */
    internal fun setProfile(value: SeldaroUser) {
        _profileState.value = value
    }

    override fun reset() {
        _profileState.value = SeldaroUser()
    }
}
