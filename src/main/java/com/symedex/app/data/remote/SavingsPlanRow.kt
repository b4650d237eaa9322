/*
 * Decodes one savings plan row from JSON, with optional embedded entries and account currency,
 * using kotlinx.serialization.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be missing from the JSON, and both embedded relations stay null unless
 * the response includes them.
 */
@Serializable
data class SavingsPlanRow(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("savings_account_id") val savingsAccountId: String,
    val type: String,
    val amount: Double,
    @SerialName("next_due_date") val nextDueDate: String? = null,
    val status: String = "active",
    val notes: String? = null,
    @SerialName("savings_entries") val savingsEntries: List<SavingsEntryRow>? = null,
    @SerialName("savings_accounts") val savingsAccount: SavingsAccountCurrencyRef? = null
)
