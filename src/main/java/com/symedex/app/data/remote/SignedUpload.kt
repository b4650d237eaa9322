/*
 * Serializable upload target made of a bucket, path and token.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Each field defaults to empty, so JSON that lacks a key still decodes.
 */
@Serializable
data class SignedUpload(
    val bucket: String = "",
    val path: String = "",
    val token: String = "",
)
