package com.seldaro.core.feature.auth.model

import com.seldaro.core.model.BaseModel
import kotlinx.serialization.Serializable

/** A signed-in person of the platform. [gender]: 1 = male, 2 = female, anything else = not given. */
@Serializable
data class SeldaroUser(
    override var id: String = "",
    val name: String = "",
    val mobile: String = "",
    val whatsapp: String = "",
    val email: String? = null,
    val gender: Int = 0,
    override var createdAt: String = "",
    override var updatedAt: String = "",
) : BaseModel
