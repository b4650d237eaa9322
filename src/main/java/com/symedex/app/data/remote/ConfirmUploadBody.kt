/*
 * Serializable payload carrying a bucket and path; both are required, with no defaults.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmUploadBody(
    val bucket: String,
    val path: String,
)
