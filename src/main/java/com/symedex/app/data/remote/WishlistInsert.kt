/*
 * Describes a wishlist item to insert, serialized with snake_case keys for userId, estimatedCost
 * and imagePath.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default Json settings, currency, priority and imagePath left at their default values are
 * omitted from the encoded output.
 */
@Serializable
data class WishlistInsert(
    val id: String,
    @SerialName("user_id") val userId: String,
    val title: String,
    @SerialName("estimated_cost") val estimatedCost: Double,
    val currency: String = "BDT",
    val priority: String = "medium",
    @SerialName("image_path") val imagePath: String? = null,
)
