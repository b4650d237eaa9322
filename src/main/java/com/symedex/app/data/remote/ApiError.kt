package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * The rewards server's error body, `{ "error": ..., "code": ... }`; either key may be absent.
 */
@Serializable
data class ApiError(
    val error: String? = null,
    val code: String? = null,
)
