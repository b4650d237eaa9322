package com.symedex.app.ui

import kotlinx.serialization.Serializable

/**
 * This is private to this file, and its field names double as serialized keys, so keep them
 * stable.
 */
@Serializable
private data class AddSavingsAccountOp(
    val id: String,
    val name: String,
    val currency: String,
)
