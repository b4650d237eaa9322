/*
 * Serializable result that pairs savings entry and transaction ids with a plan row; the ids use
 * snake_case JSON keys.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecordSavingsEntryResult(
    @SerialName("savings_entry_id") val savingsEntryId: String,
    @SerialName("transaction_id") val transactionId: String,
    val plan: SavingsPlanRow
)
