/*
 * Holds one recurring expense row for kotlinx.serialization, mapping snake_case JSON keys to
 * Kotlin properties.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing key takes its default on decode, so only id, user_id, title, amount, billing_cycle and
 * next_due_date are required; next_due_date stays an unparsed string.
 */
@Serializable
data class RecurringExpenseRow(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("category_id") val categoryId: String? = null,
    val title: String,
    val amount: Double,
    val currency: String = "BDT",
    @SerialName("billing_cycle") val billingCycle: String,
    @SerialName("custom_interval_months") val customIntervalMonths: Int? = null,
    @SerialName("next_due_date") val nextDueDate: String,
    @SerialName("notify_email") val notifyEmail: Boolean = true,
    @SerialName("notify_push") val notifyPush: Boolean = true,
    val status: String = "active",
    val categories: CategoryRef? = null
)
