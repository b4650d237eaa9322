/*
 * Has the same fields, types and snake_case keys as SavingsEntryInsert.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without transaction_id or proof_path and leaves those properties null.
 */
@Serializable
data class SavingsEntryRow(
    val id: String,
    @SerialName("savings_plan_id") val savingsPlanId: String,
    @SerialName("transaction_id") val transactionId: String? = null,
    val amount: Double,
    val date: String,
    @SerialName("proof_path") val proofPath: String? = null
)
