/*
 * Serializes the arguments for recording a savings entry, each under a p_-prefixed key; the amount
 * is a Double and proofPath is null unless given.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecordSavingsEntryParams(
    @SerialName("p_plan_id") val planId: String,
    @SerialName("p_amount") val amount: Double,
    @SerialName("p_date") val date: String,
    @SerialName("p_proof_path") val proofPath: String? = null,
)
