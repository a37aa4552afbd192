/*
 * Loads and saves the current user's profile through ProfileNetwork and puts server replies in the
 * repository from ProfileHandler. Screens read the profile flow, so each reply passed to
 * setProfile reaches every collector of that flow.
 */
package com.seldaro.communication.profile.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.profile.handler.ProfileHandler
import com.seldaro.communication.profile.network.ProfileNetwork
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.profile.network.UpdateProfileRequest
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The signed-in user's profile: read through GET_USER, edited through UPDATE_PROFILE, held in the ProfileRepository. */
class ProfileViewModel : AppViewModel() {

    private val repository = ProfileHandler.shared().repository

    val profile: StateFlow<SeldaroUser> get() = repository.profile

    fun retrieve() {
        scope.launch {
            ProfileNetwork.shared().retrieve(GetUserRequest(userId = AuthHandler.shared().userId)) { response ->
                response?.payload?.let { repository.setProfile(it) }
            }
        }
    }

    /** Sends the edited details; [onResult] hears whether the server stored them. */
    fun update(name: String, mobile: String, whatsapp: String, email: String, gender: Int, onResult: (Boolean) -> Unit = {}) {
        // Built before launch, so the user id is read at the moment update is called.
        val request = UpdateProfileRequest(AuthHandler.shared().userId, name, mobile, whatsapp, email, gender)
        scope.launch {
            ProfileNetwork.shared().update(request) { response ->
                response?.payload?.let { repository.setProfile(it) }
                // True only when the server returned a profile, which has already replaced the
                // held one on the line above.
                onResult(response?.payload != null)
            }
        }
    }
}
