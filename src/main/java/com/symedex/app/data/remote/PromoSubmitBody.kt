package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializes as JSON key facebook_url.
 */
@Serializable
internal data class PromoSubmitBody(
    @SerialName("facebook_url") val facebookUrl: String
)
