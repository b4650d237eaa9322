package com.symedex.app.ui

/** A wishlist goal. */
data class WishlistItem(
    val id: String,
    val title: String,
    val cost: Double,
    val priority: String,
    val target: String,
    val active: Boolean = true,
    val imagePath: String? = null,
)
