/*
 * Serializable holder for a loan's remaining amount and status; the amount maps to the JSON key
 * remaining_amount.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoanUpdate(
    @SerialName("remaining_amount") val remainingAmount: Double,
    val status: String
)
