/*
 * Serializable payload that pairs a status string with an optional next due date.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * nextDueDate is optional, defaults to null, and uses the JSON key next_due_date.
 */
@Serializable
data class SavingsPlanStatusUpdate(
    val status: String,
    @SerialName("next_due_date") val nextDueDate: String? = null,
)
