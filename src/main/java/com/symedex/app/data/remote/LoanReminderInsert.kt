package com.symedex.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A loan_reminders_log row: which loan, and the address the reminder goes to.
 */
@Serializable
data class LoanReminderInsert(
    @SerialName("loan_id") val loanId: String,
    @SerialName("person_email") val personEmail: String,
)
