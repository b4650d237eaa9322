package com.symedex.app.ui

import kotlinx.serialization.Serializable

// Edit operation for a category.

@Serializable
data class UpdateCategoryOp(
    val id: String,
    val name: String,
    val color: String?
)
