/*
 * Describes one wishlist record in serialized form; @SerialName maps the snake_case keys to these
 * properties, and any property with a default may be absent from input.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id, user_id, title and estimated_cost have no defaults, so decoding input that lacks any of them
 * fails.
 */
@Serializable
data class WishlistRow(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("category_id") val categoryId: String? = null,
    val title: String,
    @SerialName("estimated_cost") val estimatedCost: Double,
    val currency: String = "BDT",
    @SerialName("target_date") val targetDate: String? = null,
    @SerialName("url_link") val urlLink: String? = null,
    @SerialName("image_path") val imagePath: String? = null,
    val status: String = "saved",
    val priority: String = "medium",
)
