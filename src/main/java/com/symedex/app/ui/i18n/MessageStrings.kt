package com.symedex.app.ui.i18n

/**
 * User-visible snackbar messages that the store sets itself. It has no Composable scope, so it
 * reads them through [currentStrings] for the current language. The defaults below hold the
 * English text.
 */
data class MessageStrings(
    // Shared offline-queue confirmations
    val loadFailed: String = "Failed to load data",
    val savedOffline: String = "Saved offline — will sync when back online",
    val removedOffline: String = "Removed offline — will sync when back online",
    val deletedOffline: String = "Deleted offline — will sync when back online",
    val attachmentFailed: String = "Saved, but the attachment couldn't be uploaded (offline?)",
    val imagesOnly: String = "Saved, but only photos can be attached.",

    // Categories / category management
    val categoryCreated: String = "Category created",
    val categoryUpdated: String = "Category updated",
    val categoryDeleted: String = "Category deleted",
    val deleteFailed: String = "Couldn't delete — it may still be in use, or you're offline",

    // Transactions / balancing
    val transactionAdded: String = "Transaction added",
    val balancingAdded: String = "Balancing entry added",
    val adjustFailed: String = "Couldn't adjust — check your connection and try again",

    // Budgets
    val budgetCreated: String = "Budget created",
    val budgetExists: String = "A budget for that category already exists in that month",
    val budgetUpdated: String = "Budget updated",
    val budgetUpdateFailed: String = "Couldn't update the budget — check your connection and try again",
    val budgetDeleted: String = "Budget deleted",

    // Recurring expenses
    val recurringAdded: String = "Recurring expense added",
    val recurringRemoved: String = "Recurring expense removed",
    val approved: String = "Approved — added to transactions",
    val approveFailed: String = "Couldn't approve — check your connection and try again",
    val skipped: String = "Skipped this cycle",
    val skipFailed: String = "Couldn't skip — check your connection and try again",
    val rescheduled: String = "Rescheduled",
    val rescheduleFailed: String = "Couldn't reschedule — check your connection and try again",

    // Loans
    val loanAdded: String = "Loan added",
    val paymentRecorded: String = "Payment recorded",
    val loanDeleted: String = "Loan deleted",
    /** Builds the message for the given recipient. */
    val reminderSent: (name: String) -> String = { name -> "Reminder email sent to $name" },
    val reminderFailed: String = "Couldn't send reminder — check your connection",
    /** Builds the message for the given recipient. */
    val noEmail: (name: String) -> String = { name -> "No email on file for $name" },

    // Wishlists
    val wishlistAdded: String = "Wishlist item added",
    val itemRemoved: String = "Item removed",
    val purchased: String = "Marked as purchased and added to transactions",
    val purchaseFailed: String = "Couldn't confirm purchase — check your connection and try again",

    // Savings growth / accounts
    val savingsAccountCreated: String = "Savings account created",
    val accountRemoved: String = "Account removed",
    val planAdded: String = "Plan added",
    val planRemoved: String = "Plan removed",
    val contributionLogged: String = "Contribution logged",

    // Preferences
    val prefSaveFailed: String = "Couldn't save your preference to your account. It still applies on this phone.",

    // Failures and saves without a message of their own above
    val loanVoided: String = "Loan voided — nothing more is expected back",
    val voidFailed: String = "Couldn't void the loan — check your connection and try again",
)
