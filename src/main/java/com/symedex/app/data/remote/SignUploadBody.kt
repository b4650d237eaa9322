package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Private to this file; without SerialName, keys stay camelCase, such as contentType.
 */
@Serializable
private data class SignUploadBody(
    val bucket: String,
    val size: Long,
    val contentType: String,
)
