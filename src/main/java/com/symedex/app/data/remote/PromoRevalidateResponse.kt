/*
 * Revalidation reply; status and reason stay null when the decoded payload omits them.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PromoRevalidateResponse(
    val status: String? = null,
    val reason: String? = null
)
