package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if recurring_expense is missing, since it has no default.
 */
@Serializable
data class SkipRecurringExpenseResult(
    @SerialName("recurring_expense")
    val recurringExpense: RecurringExpenseRow,
)
