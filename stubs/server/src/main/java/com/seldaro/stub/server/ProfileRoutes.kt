package com.seldaro.stub.server

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.auth.network.GetUserResponse
import com.seldaro.core.feature.profile.network.UpdateProfileRequest
import com.seldaro.core.feature.profile.network.UpdateProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.PlatformProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * `/api/auth/GET_USER` reads any known user (`state.users`); `/api/profile/UPDATE_PROFILE` edits only the caller's
 * own details (a null field stays). `/api/profile/platform/…`: a user's platform profile, made once by CREATE;
 * RETRIEVE answers a null payload until then.
 */
fun Route.profileRoutes(state: StubState) {
    val platformProfiles = ConcurrentHashMap<String, SeldaroUser>()

    post("/api/auth/GET_USER") {
        val request = call.receive<GetUserRequest>()
        call.respond(GetUserResponse("SUCCESS", "", state.user(request.userId.ifBlank { call.callerId() })))
    }

    post("/api/profile/UPDATE_PROFILE") {
        val request = call.receive<UpdateProfileRequest>()
        val id = request.userId.ifBlank { call.callerId() }
        if (id != call.callerId()) return@post call.respondEnvelope(status = HttpStatusCode.Forbidden, message = "not your profile")
        val user = state.user(id).let {
            it.copy(
                name = request.name ?: it.name, mobile = request.mobile ?: it.mobile, whatsapp = request.whatsapp ?: it.whatsapp,
                email = request.email ?: it.email, gender = request.gender ?: it.gender, updatedAt = Instant.now().toString(),
            )
        }
        state.users[id] = user
        call.respond(UpdateProfileResponse("SUCCESS", "", user))
    }

    post("/api/profile/platform/RETRIEVE_PLATFORM_PROFILE") {
        val request = call.receive<RetrievePlatformProfileRequest>()
        call.respond(PlatformProfileResponse("SUCCESS", "", platformProfiles[request.userId.ifBlank { call.callerId() }]))
    }

    post("/api/profile/platform/CREATE_PLATFORM_PROFILE") {
        val request = call.receive<CreatePlatformProfileRequest>()
        val id = request.userId.ifBlank { call.callerId() }
        if (id != call.callerId()) return@post call.respondEnvelope(status = HttpStatusCode.Forbidden, message = "not your profile")
        // A second create returns the profile made first.
        val profile = platformProfiles.computeIfAbsent(id) {
            state.user(id).let { it.copy(name = request.name.ifBlank { it.name }, createdAt = Instant.now().toString()) }
        }
        call.respond(PlatformProfileResponse("SUCCESS", "", profile))
    }
}
