package com.seldaro.core.network.rest

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.network.AppJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json

/** Header that tells the server who the signed-in caller is. */
const val USER_ID_HEADER = "X-User-Id"

private val signedInUser = createClientPlugin("SignedInUser") {
    onRequest { request, _ -> request.headers[USER_ID_HEADER] = AuthHandler.shared().userId }
}

private val client: HttpClient by lazy {
    HttpClient(CIO) {
        install(ContentNegotiation) { json(AppJson.json) }
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
        }
        install(WebSockets)
        install(signedInUser)
    }
}

/** The process-wide HTTP client: JSON bodies, timeouts, and the caller's user id on every request. */
val seldaroClient: HttpClient
    get() = client
