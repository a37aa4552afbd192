package com.seldaro.auth.core.handler

/**
 * Stand-in for the product's sign-in service, which is not rebuilt: the signed-in user is whoever the start names
 * through the `seldaro.user` setting (system property, else SELDARO_USER), or whoever [signIn] names later.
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

    fun signIn(userId: String) {
        this.userId = userId
    }
}
