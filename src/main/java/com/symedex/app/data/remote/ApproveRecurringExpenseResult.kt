/*
 * Maps a JSON object with keys recurring_expense and transaction_id onto a nested
 * RecurringExpenseRow and a transaction ID string.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApproveRecurringExpenseResult(
    @SerialName("recurring_expense")
    val recurringExpense: RecurringExpenseRow,
    @SerialName("transaction_id")
    val transactionId: String,
)
