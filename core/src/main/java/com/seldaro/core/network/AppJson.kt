/*
 * Shared JSON codec: skips unknown keys, accepts lenient input, writes defaults, coerces bad
 * values.
 */
package com.seldaro.core.network

import kotlinx.serialization.json.Json

object AppJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        coerceInputValues = true
    }
}
