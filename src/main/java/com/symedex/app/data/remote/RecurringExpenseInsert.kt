package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Insert shape for recurring expenses; category_id may be null.
 */
@Serializable
data class RecurringExpenseInsert(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("category_id") val categoryId: String? = null,
    val title: String,
    val amount: Double,
    val currency: String = "BDT",
    @SerialName("billing_cycle") val billingCycle: String,
    @SerialName("next_due_date") val nextDueDate: String,
)
