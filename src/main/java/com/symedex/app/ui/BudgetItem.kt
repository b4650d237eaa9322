/*
 * Immutable budget row pairing a category with target and spent amounts.
 */
package com.symedex.app.ui

data class BudgetItem(
    val id: String,
    val categoryId: String,
    val category: String,
    val target: Double,
    val spent: Double,
    val period: String,
    val startDate: String,
    val repeatMonthly: Boolean,
)
