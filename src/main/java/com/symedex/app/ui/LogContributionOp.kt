/*
 * Serializable record of one contribution logged against a plan, carrying amount, date, currency
 * and an optional proof path.
 */
package com.symedex.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class LogContributionOp(
    val id: String,
    val planId: String,
    val planType: String,
    val planNextDueDate: String?,
    val amount: Double,
    val date: String,
    val proofPath: String?,
    val currency: String
)
