package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parameters of record_loan_payment_atomic; proofPath may stay null.
 */
@Serializable
data class RecordLoanPaymentParams(
    @SerialName("p_loan_id") val loanId: String,
    @SerialName("p_amount") val amount: Double,
    @SerialName("p_date") val date: String,
    @SerialName("p_proof_path") val proofPath: String? = null,
)
