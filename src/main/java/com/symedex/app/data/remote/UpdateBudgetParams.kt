/*
 * Holds a budget update's id, target amount, category, month and two repeat flags in one
 * serializable object.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each JSON key carries a p_ prefix, so budgetId is written as p_budget_id.
 */
@Serializable
data class UpdateBudgetParams(
    @SerialName("p_budget_id") val budgetId: String,
    @SerialName("p_target_amount") val targetAmount: Double,
    @SerialName("p_category_id") val categoryId: String,
    @SerialName("p_month") val month: String,
    @SerialName("p_repeat_monthly") val repeatMonthly: Boolean,
    @SerialName("p_apply_to_future") val applyToFuture: Boolean
)
