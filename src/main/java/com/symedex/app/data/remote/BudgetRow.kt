package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A budgets row with its embedded category; start_date and end_date bound its month.
 */
@Serializable
data class BudgetRow(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("category_id") val categoryId: String,
    @SerialName("target_amount") val targetAmount: Double,
    val period: String = "monthly",
    @SerialName("start_date") val startDate: String,
    @SerialName("end_date") val endDate: String,
    @SerialName("repeat_monthly") val repeatMonthly: Boolean = true,
    val categories: CategoryRef? = null,
)
