/*
 * Serializable record of a budget to add: its category, target amount, date range and monthly
 * repeat flag.
 */
package com.symedex.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class AddBudgetOp(val id: String, val categoryId: String, val target: Double, val startDate: String, val endDate: String, val repeatMonthly: Boolean)
