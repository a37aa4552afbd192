/*
 * Keeps each key as one user_defaults row whose id and owner are both the key, so storing again
 * replaces the value and reading selects it by owner.
 */
package com.seldaro.storage.store

import com.seldaro.storage.database.JsonRowTable

/** Persistent key-value strings; a missing key reads as "". */
class UserDefaults private constructor() {

    companion object {
        private val instance = UserDefaults()

        fun shared(): UserDefaults = instance
    }

    private val table = JsonRowTable("user_defaults")

    fun storeScoped(key: String, value: String) {
        table.upsert(listOf(Triple(key, key, value)))
    }

    fun retrieveScoped(key: String): String = table.select(key).firstOrNull() ?: ""
}
