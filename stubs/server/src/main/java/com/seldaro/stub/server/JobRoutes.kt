package com.seldaro.stub.server

import com.seldaro.core.feature.job.model.Job
import com.seldaro.core.feature.job.model.JobCategory
import com.seldaro.core.feature.job.network.CreateJobRequest
import com.seldaro.core.feature.job.network.CreateJobResponse
import com.seldaro.core.feature.job.network.RetrieveJobResponse
import com.seldaro.core.feature.job.network.UpdateJobRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The section a job is listed in, read from its free-text employment type ("Part time", "one-time gig", …). */
private fun categoryOf(employmentType: String): JobCategory {
    val type = employmentType.lowercase().filter { it.isLetter() }
    return when {
        "parttime" in type -> JobCategory.PART_TIME
        "onetime" in type -> JobCategory.ONE_TIME
        else -> JobCategory.FULL_TIME
    }
}

/** `/api/job/…`: every job is listed to every user; only its poster (the caller who created it) may update or delete it. */
fun Route.jobRoutes(state: StubState) {
    val jobs = ConcurrentHashMap<String, Job>()

    /** The job [id] when the caller posted it, else null after answering 404 or 403. */
    suspend fun ApplicationCall.ownJob(id: String): Job? {
        val job = jobs[id] ?: return null.also { respondEnvelope(status = HttpStatusCode.NotFound, message = "no such job") }
        if (job.ownerId != callerId()) return null.also { respondEnvelope(status = HttpStatusCode.Forbidden, message = "not the poster") }
        return job
    }

    post("/api/job/create") {
        val caller = call.callerId()
        val request = call.receive<CreateJobRequest>()
        if (request.headline.isBlank()) return@post call.respondEnvelope(status = HttpStatusCode.BadRequest, message = "headline is required")
        val job = state.once(caller, call.request.header("Idempotency-Key")) {
            val now = Instant.now().toString()
            Job(
                id = UUID.randomUUID().toString(), headline = request.headline, designation = request.designation,
                employmentType = request.employmentType, description = request.description,
                openings = request.numberOfOpenings, minExperience = request.experienceMinYears,
                maxExperience = request.experienceMaxYears, minSalary = request.minSalary, maxSalary = request.maxSalary,
                skills = request.skills, companyName = request.companyName, city = request.city,
                contactPerson = request.contactPersonName, phone = request.phone,
                category = categoryOf(request.employmentType), ownerId = caller, createdAt = now, updatedAt = now,
            ).also { jobs[it.id] = it }
        }
        call.respond(CreateJobResponse("SUCCESS", "", job))
    }

    post("/api/job/update") {
        val request = call.receive<UpdateJobRequest>()
        val old = call.ownJob(request.jobId) ?: return@post
        val employmentType = request.employmentType ?: old.employmentType
        val job = old.copy(
            headline = request.headline ?: old.headline, designation = request.designation ?: old.designation,
            employmentType = employmentType, description = request.description ?: old.description,
            openings = request.numberOfOpenings ?: old.openings, minExperience = request.experienceMinYears ?: old.minExperience,
            maxExperience = request.experienceMaxYears ?: old.maxExperience, minSalary = request.minSalary ?: old.minSalary,
            maxSalary = request.maxSalary ?: old.maxSalary, skills = request.skills ?: old.skills,
            companyName = request.companyName ?: old.companyName, city = request.city ?: old.city,
            contactPerson = request.contactPersonName ?: old.contactPerson, phone = request.phone ?: old.phone,
            category = categoryOf(employmentType), updatedAt = Instant.now().toString(),
        )
        jobs[job.id] = job
        call.respond(CreateJobResponse("SUCCESS", "", job))
    }

    post("/api/job/retrieve") {
        call.respond(RetrieveJobResponse("SUCCESS", "", jobs.values.sortedByDescending { it.createdAt }))
    }

    post("/api/job/delete") {
        val id = call.receive<JsonObject>()["_id"]?.jsonPrimitive?.contentOrNull.orEmpty()
        call.ownJob(id) ?: return@post
        jobs.remove(id)
        call.respondEnvelope(JsonPrimitive(true), message = "deleted")
    }
}
