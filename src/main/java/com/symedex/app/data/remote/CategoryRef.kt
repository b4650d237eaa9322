package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

/**
 * The embedded `categories(id, name)` of a selected row.
 */
@Serializable
data class CategoryRef(
    val id: String,
    val name: String,
)
