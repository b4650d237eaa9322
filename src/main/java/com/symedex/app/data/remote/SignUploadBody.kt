package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Without SerialName, keys stay camelCase, such as contentType.
 */
@Serializable
internal data class SignUploadBody(
    val bucket: String,
    val size: Long,
    val contentType: String,
)
