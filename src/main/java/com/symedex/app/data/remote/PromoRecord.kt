package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Single promo-posting record; the status defaults to "restricted".
 */
@Serializable
data class PromoRecord(
    val status: String = "restricted",
    @SerialName("facebook_url") val facebookUrl: String? = null,
    @SerialName("rejection_reason") val rejectionReason: String? = null,
    @SerialName("revocation_reason") val revocationReason: String? = null,
)
