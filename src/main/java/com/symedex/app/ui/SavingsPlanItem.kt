package com.symedex.app.ui

// UI model for a savings plan.

data class SavingsPlanItem(
    val id: String,
    val accountId: String,
    val type: String,
    val amount: Double,
    val nextDueDate: String?,
    val status: String
)
