/*
 * Holds one loan record as a kotlinx.serialization payload, with total and remaining amounts as
 * Double values.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps camelCase properties to snake_case keys; email and proof path default to null,
 * and currency to BDT.
 */
@Serializable
data class LoanInsert(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("person_name") val personName: String,
    @SerialName("person_email") val personEmail: String? = null,
    val type: String,
    @SerialName("total_amount") val totalAmount: Double,
    @SerialName("remaining_amount") val remainingAmount: Double,
    val currency: String = "BDT",
    @SerialName("scheduled_date") val scheduledDate: String,
    @SerialName("proof_path") val proofPath: String? = null
)
