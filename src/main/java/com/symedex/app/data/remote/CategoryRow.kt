package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A categories row; a missing color decodes as null.
 */
@Serializable
data class CategoryRow(
    val id: String,
    val name: String,
    val type: String,
    val color: String? = null,
)
