package com.symedex.app.data.remote

import java.time.LocalDate

// Advances an ISO date by the cycle's month count; any other cycle uses the custom interval (default 1).
private fun advanceDueDate(dateStr: String, cycle: String, customIntervalMonths: Int? = null): String {
    val months = when (cycle) {
        "monthly" -> 1L
        "quarterly" -> 3L
        "semi_annually" -> 6L
        "yearly" -> 12L
        else -> customIntervalMonths?.toLong() ?: 1L
    }
    // Keeps only the yyyy-MM-dd part so timestamps parse; a 31st plus one month lands on
    // February's last day.
    return LocalDate.parse(dateStr.take(10)).plusMonths(months).toString()
}
