package com.seldaro.core.feature.job.network

import kotlinx.serialization.Serializable

/** Body of POST /api/job/create. */
@Serializable
data class CreateJobRequest(
    val headline: String = "",
    val designation: String = "",
    val employmentType: String = "",
    val description: String = "",
    val numberOfOpenings: Int = 0,
    val experienceMinYears: Int = 0,
    val experienceMaxYears: Int = 0,
    val skills: String = "",
    val minSalary: String = "",
    val maxSalary: String = "",
    val city: String = "",
    val jobAddress: String = "",
    val companyName: String = "",
    val contactPersonName: String = "",
    val phone: String = "",
)

/** Body of POST /api/job/update; a null field is left unchanged. */
@Serializable
data class UpdateJobRequest(
    val jobId: String = "",
    val headline: String? = null,
    val designation: String? = null,
    val employmentType: String? = null,
    val description: String? = null,
    val numberOfOpenings: Int? = null,
    val experienceMinYears: Int? = null,
    val experienceMaxYears: Int? = null,
    val skills: String? = null,
    val minSalary: String? = null,
    val maxSalary: String? = null,
    val city: String? = null,
    val jobAddress: String? = null,
    val companyName: String? = null,
    val contactPersonName: String? = null,
    val phone: String? = null,
)

/** Body of POST /api/job/retrieve. */
@Serializable
data class RetrieveJobRequest(
    val userId: String = "",
)
