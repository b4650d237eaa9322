package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Body of a category edit: name and color only.
 */
@Serializable
data class CategoryUpdate(
    val name: String,
    val color: String?,
)
