package com.seldaro.core.feature.call.model

import kotlinx.serialization.Serializable

/** A participant's media session in a call room (answer of POST api/call/sessions). */
@Serializable
data class CallSession(
    val roomId: String = "",
    val cloudflareSessionId: String = "",
)
