/*
 * Serializable record of a loan entry's person, given flag, amount, dates and optional proof path.
 */
package com.symedex.app.ui

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing funding becomes "cash", and a missing purchaseCategoryId or date
 * becomes null.
 */
@Serializable
data class AddLoanOp(
    val id: String, val person: String, val given: Boolean,
    val amount: Double, val scheduledDate: String, val proofPath: String?,
    val funding: String = "cash", val purchaseCategoryId: String? = null, val date: String? = null
)
