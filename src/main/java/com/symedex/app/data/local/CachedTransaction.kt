/*
 * Room row for cached_transactions, one per string id; fields with defaults can be left out when
 * constructing, giving empty strings or null.
 */
package com.symedex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_transactions")
data class CachedTransaction(
    @PrimaryKey val id: String,
    val category: String,
    val note: String,
    val amount: Double,
    val income: Boolean,
    val date: String,
    val proofPath: String? = null,
    val categoryId: String = "",
    val createdAt: String = "",
    val type: String = "",
    val sourceType: String? = null
)
