package com.seldaro.core.feature.call.model

import kotlinx.serialization.Serializable

/** One STUN/TURN server entry, e.g. `IceServer(listOf("stun:stun.l.google.com:19302"))`. */
@Serializable
data class IceServer(
    val urls: List<String> = emptyList(),
)

/** Payload of GET api/call/ice-servers. */
@Serializable
data class IceServerBundle(
    val iceServers: List<IceServer>? = null,
)
