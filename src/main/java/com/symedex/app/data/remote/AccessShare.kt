/*
 * Carries share-check details as nullable strings that kotlinx.serialization can encode and
 * decode.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input missing any of these keys still decodes.
 */
@Serializable
data class AccessShare(
    val url: String? = null,
    val canonicalUrl: String? = null,
    val lastCheckResult: String? = null,
    val lastCheckedAt: String? = null,
    val failingSince: String? = null,
    val graceEndsAt: String? = null,
    val reason: String? = null
)
