/*
 * Serializable value holding savings plan fields, where nextDueDate may be null.
 */
package com.symedex.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class AddSavingsPlanOp(val id: String, val accountId: String, val type: String, val amount: Double, val nextDueDate: String?)
