/*
 * Describes one loan record as a kotlinx.serialization data class, mapping snake_case JSON keys to
 * camelCase properties with SerialName.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding: a row without currency, status or funding
 * decodes as "BDT", "active" and "cash".
 */
@Serializable
data class LoanRow(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("person_name") val personName: String,
    @SerialName("person_email") val personEmail: String? = null,
    val type: String,
    @SerialName("total_amount") val totalAmount: Double,
    @SerialName("remaining_amount") val remainingAmount: Double,
    val currency: String = "BDT",
    @SerialName("scheduled_date") val scheduledDate: String,
    @SerialName("notify_me") val notifyMe: Boolean = true,
    val status: String = "active",
    @SerialName("proof_path") val proofPath: String? = null,
    val funding: String = "cash",
)
