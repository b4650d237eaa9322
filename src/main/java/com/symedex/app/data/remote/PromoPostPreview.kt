package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Preview of a promo post. Every field is optional and defaults to null.
 */
@Serializable
data class PromoPostPreview(
    val authorName: String? = null,
    val authorAvatarUrl: String? = null,
    val text: String? = null,
    val imageUrl: String? = null,
    val permalink: String? = null,
)
