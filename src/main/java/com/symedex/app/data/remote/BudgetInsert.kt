package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Insert shape for budgets; the client-generated id keys the upsert.
 */
@Serializable
data class BudgetInsert(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("category_id") val categoryId: String,
    @SerialName("target_amount") val targetAmount: Double,
    val currency: String = "BDT",
    @SerialName("start_date") val startDate: String,
    @SerialName("end_date") val endDate: String,
    @SerialName("repeat_monthly") val repeatMonthly: Boolean = true,
)
