package com.symedex.app.ui.i18n

/** Localizable strings for the Overview screen. */
data class OverviewStrings(
    val subtitle: String = "Your money at a glance",
    val safeToSpend: String = "SAFE TO SPEND",
    val owedToMe: String = "OWED TO ME",
    val iOwe: String = "I OWE",
    val activeBills: String = "ACTIVE BILLS",
    val recent: String = "Recent transactions",
    val noTransactions: String = "No transactions yet.",
    val dueSoon: String = "Due in next 14 days",
    val nothingDue: String = "Nothing due soon.",
    val payTo: (String) -> String = { "Payment to $it" },
    val saveTo: (String) -> String = { "Save to $it" },
)
