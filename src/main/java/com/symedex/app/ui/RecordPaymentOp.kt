/*
 * Describes one payment against a loan as serializable data, with an optional proof path.
 */
package com.symedex.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class RecordPaymentOp(
  val loanId: String,
  val amount: Double,
  val proofPath: String?,
)
