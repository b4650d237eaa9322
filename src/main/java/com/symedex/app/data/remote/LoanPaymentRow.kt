/*
 * Serializable loan payment as read back; paidAt defaults to null, so input without a paid_at key
 * still decodes.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoanPaymentRow(
    val id: String,
    @SerialName("loan_id") val loanId: String,
    val amount: Double,
    @SerialName("paid_at") val paidAt: String? = null,
)
