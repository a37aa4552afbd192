package com.seldaro.core.feature.job.model

import com.seldaro.core.model.BaseModel
import kotlinx.serialization.Serializable

/** A job offer; [skills] is a comma-separated list, salaries are free text; [ownerId] is the user who posted it. */
@Serializable
data class Job(
    override var id: String = "",
    val headline: String = "",
    val designation: String = "",
    val employmentType: String = "",
    val description: String = "",
    val openings: Int = 0,
    val minExperience: Int = 0,
    val maxExperience: Int = 0,
    val minSalary: String = "",
    val maxSalary: String = "",
    val skills: String = "",
    val companyName: String = "",
    val city: String = "",
    val contactPerson: String = "",
    val phone: String = "",
    val category: JobCategory = JobCategory.FULL_TIME,
    val ownerId: String = "",
    override var createdAt: String = "",
    override var updatedAt: String = "",
) : BaseModel

@Serializable
enum class JobCategory {
    FULL_TIME,
    PART_TIME,
    ONE_TIME,
}
