/*
 * Room row for cached_budgets, keyed by id, holding a budget's target, amount spent, period, start
 * date and monthly repeat flag.
 */
package com.symedex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_budgets")
data class CachedBudget(
    @PrimaryKey val id: String,
    val categoryId: String,
    val category: String,
    val target: Double,
    val spent: Double,
    val period: String,
    val startDate: String,
    val repeatMonthly: Boolean
)
