package com.symedex.app.ui.i18n

// ============================================================================
// NavStrings — navigation labels, "More" hub and section subtitles.
// ============================================================================
data class NavStrings(
    val overview: String = "Overview",
    val transactions: String = "Transactions",
    val categories: String = "Categories",
    val budgets: String = "Budgets",
    val savings: String = "Savings",
    val recurringExpenses: String = "Recurring Expenses",
    val bills: String = "Bills",
    val loans: String = "Loans",
    val wishlist: String = "Wishlist",
    val reports: String = "Reports",
    val home: String = "Home",
    val more: String = "More",
    val settings: String = "Settings",
    val moreSubtitle: String = "Every part of Money Manager in one place.",
    val groupPlanning: String = "Planning",
    val groupMoney: String = "Money",
    val descReports: String = "Export your records as CSV",
    val descCategories: String = "Organise income and expenses",
    val descSavings: String = "Accounts and savings goals",
    val descRecurring: String = "Rent, bills and subscriptions",
    val descLoans: String = "Money you lent or borrowed",
    val descWishlist: String = "Things you're saving up for"
)
