package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Promo status par backend: status, promo row hai to, config, access summary.
 */
@Serializable
data class PromoStatusResponse(
    val status: String = "restricted",
    val promo: PromoRecord? = null,
    val config: PromoShareConfig = PromoShareConfig(),
    val access: AccessSummary? = null
)
