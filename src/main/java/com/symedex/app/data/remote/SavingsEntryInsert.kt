/*
 * Kotlinx-serializable savings entry whose multiword fields use snake_case JSON keys.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Transaction id and proof path default to null, so callers constructing an entry may omit them.
 */
@Serializable
data class SavingsEntryInsert(
    val id: String,
    @SerialName("savings_plan_id") val savingsPlanId: String,
    @SerialName("transaction_id") val transactionId: String? = null,
    val amount: Double,
    val date: String,
    @SerialName("proof_path") val proofPath: String? = null
)
