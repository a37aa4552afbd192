package com.seldaro.auth.core.handler

import com.seldaro.core.feature.auth.model.SeldaroUser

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
    var userId: String = System.getProperty("seldaro.user") ?: System.getenv("SELDARO_USER") ?: ""
        private set

    @Volatile
    private var name: String = System.getProperty("seldaro.userName") ?: System.getenv("SELDARO_USERNAME") ?: ""

    fun signIn(userId: String, name: String = "") {
        this.userId = userId
        this.name = name
    }

    /** The signed-in user, or null when nobody is. */
    fun getLoggedInUser(): SeldaroUser? = userId.takeIf { it.isNotBlank() }?.let { SeldaroUser(id = it, name = name.ifBlank { it }) }
}
