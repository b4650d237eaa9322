/*
 * Holds the English text for the CSV export screen as default values, with lambdas that build
 * messages from a supplied string such as a file name or error text.
 */
package com.symedex.app.ui.i18n

/**
 * Every field has a default, so ReportStrings() gives the full English set, and another language
 * can replace single fields by named arguments or copy(); for example, exportFailed("disk full")
 * returns "Export failed: disk full".
 */
data class ReportStrings(
    val subtitle: String = "Export local data as CSV.",
    val savedTo: (String) -> String = { "$it saved to Downloads/MoneyManager" },
    val exportFailed: (String) -> String = { "Export failed: $it" },
    val transactionsTitle: String = "Transactions",
    val transactionsBody: String = "All income and expense records with dates.",
    val loansTitle: String = "Loans",
    val loansBody: String = "Given, taken and remaining balances.",
    val recurringTitle: String = "Recurring expenses",
    val recurringBody: String = "Bills, rent, and upcoming renewal dates.",
    val export: String = "↓  Export CSV",
    val csvNote: String = "CSV files stay in English with plain digits so spreadsheets can read them."
)
