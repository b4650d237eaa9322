/*
 * Serializable value holding transaction fields, where proofPath is the only nullable one.
 */
package com.symedex.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class AddTransactionOp(val id: String, val categoryId: String, val type: String, val amount: Double, val note: String, val date: String, val proofPath: String?)
