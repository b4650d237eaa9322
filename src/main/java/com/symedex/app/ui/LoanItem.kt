/*
 * Immutable record of one loan, tracking total and remaining amounts; settled, proofPath and
 * funding take default values when omitted.
 */
package com.symedex.app.ui

data class LoanItem(
    val id: String,
    val person: String,
    val given: Boolean,
    val total: Double,
    val remaining: Double,
    val due: String,
    val settled: Boolean = false,
    val proofPath: String? = null,
    val funding: String = "cash",
)
