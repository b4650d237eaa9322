package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializes as JSON key facebook_url; private, so usable only within this file.
 */
@Serializable
private data class PromoSubmitBody(
    @SerialName("facebook_url") val facebookUrl: String
)
