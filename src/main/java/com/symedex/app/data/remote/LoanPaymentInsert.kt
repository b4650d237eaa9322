/*
 * Serializable loan payment payload to send, mapping loanId and proofPath to snake_case keys;
 * proofPath defaults to null, so it may be left out.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoanPaymentInsert(
    val id: String,
    @SerialName("loan_id") val loanId: String,
    val amount: Double,
    @SerialName("proof_path") val proofPath: String? = null,
)
