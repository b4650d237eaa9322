package com.symedex.app.ui

import kotlinx.serialization.Serializable

/**
 * Its field names double as serialized keys, so keep them stable.
 */
@Serializable
data class AddSavingsAccountOp(
    val id: String,
    val name: String,
    val currency: String,
)
