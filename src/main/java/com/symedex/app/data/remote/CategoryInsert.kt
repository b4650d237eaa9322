package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Insert shape for categories; the client-generated id keys the upsert.
 */
@Serializable
data class CategoryInsert(
    val id: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    val type: String,
    val color: String? = null,
)
