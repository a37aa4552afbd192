package com.seldaro.auth.core.handler

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.constant.SeldaroConfig

/**
 * Stand-in for the product's sign-in service, which is not rebuilt: the signed-in user is whoever the start names
 * through the `seldaro.user` setting (system property, else SELDARO_USER), or whoever [signIn] names later; the
 * name shown is the `seldaro.userName` setting, else the id.
 * It checks no password and asks no server.
 */
class AuthHandler private constructor() {

    companion object {
        private val instance = AuthHandler()

        fun shared(): AuthHandler = instance
    }

    @Volatile
    var userId: String = SeldaroConfig.setting("seldaro.user", "")
        private set

    @Volatile
    private var name: String = SeldaroConfig.setting("seldaro.userName", "")

    fun signIn(userId: String, name: String = "") {
        this.userId = userId
        this.name = name
    }

    /** The signed-in user, or null when nobody is. */
    fun getLoggedInUser(): SeldaroUser? = userId.takeIf { it.isNotBlank() }?.let { SeldaroUser(id = it, name = name.ifBlank { it }) }
}
