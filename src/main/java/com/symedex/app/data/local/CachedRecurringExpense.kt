/*
 * Room row for one cached recurring expense, keyed by its string id; only categoryId may be null.
 */
package com.symedex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_recurring_expenses")
data class CachedRecurringExpense(
    @PrimaryKey val id: String,
    val categoryId: String? = null,
    val category: String,
    val title: String,
    val amount: Double,
    val cycle: String,
    val due: String,
    val days: Int
)
