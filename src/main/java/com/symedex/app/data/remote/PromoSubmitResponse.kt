/*
 * Models a promo submission reply that kotlinx.serialization decodes.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable
data class PromoSubmitResponse(
    val success: Boolean = false,
    val status: String? = null,
    val error: String? = null,
    val errors: List<String> = emptyList()
)
