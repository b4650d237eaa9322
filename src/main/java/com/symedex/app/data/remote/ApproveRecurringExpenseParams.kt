package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parameters of approve_recurring_expense_atomic: the amount paid and the payment date.
 */
@Serializable
data class ApproveRecurringExpenseParams(
    @SerialName("p_recurring_expense_id") val recurringExpenseId: String,
    @SerialName("p_amount") val amount: Double,
    @SerialName("p_date") val date: String,
)
