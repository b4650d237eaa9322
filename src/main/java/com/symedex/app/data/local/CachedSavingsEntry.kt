/*
 * Room row caching one savings entry, tied to a plan by planId; proofPath is optional.
 */
package com.symedex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_savings_entries")
data class CachedSavingsEntry(
    @PrimaryKey val id: String,
    val planId: String,
    val amount: Double,
    val date: String,
    val proofPath: String? = null
)
