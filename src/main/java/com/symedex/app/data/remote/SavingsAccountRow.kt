/*
 * Serializable savings-account record using the snake_case keys user_id and created_at; missing
 * currency decodes as BDT and missing created_at as null.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SavingsAccountRow(
    val id: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    val currency: String = "BDT",
    @SerialName("created_at") val createdAt: String? = null,
)
