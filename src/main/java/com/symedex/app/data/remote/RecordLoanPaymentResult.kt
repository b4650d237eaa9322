/*
 * Decodes the result of recording a loan payment: the loan row plus the payment and transaction
 * ids, read from snake_case keys.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecordLoanPaymentResult(
    val loan: LoanRow,
    @SerialName("payment_id") val paymentId: String,
    @SerialName("transaction_id") val transactionId: String,
)
