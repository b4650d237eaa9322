/*
 * Serializable payload holding only a next due date string, keyed next_due_date in JSON.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecurringExpenseDueUpdate(
    @SerialName("next_due_date") val nextDueDate: String
)
