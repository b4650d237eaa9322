/*
 * Decodes a loan-creation response whose single required field, loan, holds a LoanRow.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateLoanResult(
    val loan: LoanRow,
)
