/*
 * Room row caching one savings plan, linked to an account by accountId; nextDueDate may be null.
 */
package com.symedex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_savings_plans")
data class CachedSavingsPlan(
    @PrimaryKey val id: String,
    val accountId: String,
    val type: String,
    val amount: Double,
    val nextDueDate: String? = null,
    val status: String
)
