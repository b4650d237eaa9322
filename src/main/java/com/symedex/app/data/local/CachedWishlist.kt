/*
 * Room row for cached_wishlist keyed by string id; imagePath stays null unless an image path is
 * given.
 */
package com.symedex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_wishlist")
data class CachedWishlist(
    @PrimaryKey val id: String,
    val title: String,
    val cost: Double,
    val priority: String,
    val target: String,
    val active: Boolean,
    val imagePath: String? = null
)
