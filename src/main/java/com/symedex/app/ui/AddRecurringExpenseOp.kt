/*
 * Serializable data describing a recurring expense to add; categoryId may be null, and dates and
 * cycles are plain strings.
 */
package com.symedex.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class AddRecurringExpenseOp(
    val id: String,
    val categoryId: String?,
    val title: String,
    val amount: Double,
    val billingCycle: String,
    val nextDueDate: String,
)
