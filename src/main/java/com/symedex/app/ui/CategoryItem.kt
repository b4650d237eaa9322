/*
 * Immutable category record; its color is optional and defaults to null when omitted.
 */
package com.symedex.app.ui

data class CategoryItem(
    val id: String,
    val name: String,
    val type: String,
    val color: String? = null,
)
