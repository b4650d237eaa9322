package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Parameters of skip_recurring_expense_atomic. */
@Serializable
data class SkipRecurringExpenseParams(
    @SerialName("p_recurring_expense_id") val recurringExpenseId: String,
)
