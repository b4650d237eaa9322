/*
 * Serializable holder for a loan's scheduled date, written to and read from the JSON key
 * scheduled_date.
 */
package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoanScheduleUpdate(
    @SerialName("scheduled_date") val scheduledDate: String
)
