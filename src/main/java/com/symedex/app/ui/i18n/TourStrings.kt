/*
 * Holds the text of an onboarding tour in one immutable value, with English defaults so a
 * translation passes only the fields it changes.
 */
package com.symedex.app.ui.i18n

/**
 * Each tour screen pairs a title field with a body field. The step field is a function rather than
 * a string, so each language can set its own word order; given "2" and "7", the default yields "2
 * of 7". Two instances built with separate step lambdas compare unequal even when all their text
 * matches.
 */
data class TourStrings(
    val skip: String = "Skip",
    val back: String = "Back",
    val next: String = "Next",
    val done: String = "Start using the app",
    val step: (current: String, total: String) -> String = { c, t -> "$c of $t" },
    val welcomeTitle: String = "Welcome to Money Manager 👋",
    val welcomeBody: String = "Take a 30-second tour to see where everything is. You can replay it from Settings.",
    val balanceTitle: String = "Your money at a glance",
    val balanceBody: String = "Safe to spend is what's left after bills and budgets. Loans you gave or owe show here too.",
    val transactionsTitle: String = "Add money in or out",
    val transactionsBody: String = "Open Transactions to record what you earn or spend, search and filter by month.",
    val budgetsTitle: String = "Budgets that keep you on track",
    val budgetsBody: String = "Set a monthly limit per category and watch how much is left.",
    val moreTitle: String = "Savings, bills and loans",
    val moreBody: String = "Recurring bills, savings goals, loans, your wishlist and reports live here.",
    val settingsTitle: String = "Settings and rewards",
    val settingsBody: String = "Change language or theme, invite friends to unlock photo attachments, and add another way to sign in.",
    val finishTitle: String = "You're all set",
    val finishBody: String = "Start by adding your first transaction. Small steps, every day.",
)
