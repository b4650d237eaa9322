/*
 * Room row for cached_categories keyed by id; color is null unless given.
 */
package com.symedex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_categories")
data class CachedCategory(
    @PrimaryKey val id: String,
    val name: String,
    val type: String,
    val color: String? = null
)
