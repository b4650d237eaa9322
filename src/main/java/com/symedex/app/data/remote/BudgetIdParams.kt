/*
 * Serializes a single budget ID under the JSON key p_budget_id.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BudgetIdParams(
    @SerialName("p_budget_id")
    val budgetId: String,
)
