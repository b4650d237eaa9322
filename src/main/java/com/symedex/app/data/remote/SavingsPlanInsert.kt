/*
 * Holds a savings plan's fields as a kotlinx-serializable record whose JSON keys use snake_case
 * names.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitting nextDueDate or notes leaves them null; the Json configuration decides whether those
 * default nulls are encoded.
 */
@Serializable
data class SavingsPlanInsert(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("savings_account_id") val savingsAccountId: String,
    val type: String,
    val amount: Double,
    @SerialName("next_due_date") val nextDueDate: String? = null,
    val notes: String? = null
)
