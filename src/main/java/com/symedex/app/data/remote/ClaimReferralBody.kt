/*
 * Serializable payload holding one optional code string, which defaults to null when absent.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ClaimReferralBody(
    val code: String? = null,
)
