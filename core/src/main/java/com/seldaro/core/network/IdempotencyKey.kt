package com.seldaro.core.network

import java.util.UUID

object IdempotencyKey {
    fun fresh(): String = UUID.randomUUID().toString()
}
