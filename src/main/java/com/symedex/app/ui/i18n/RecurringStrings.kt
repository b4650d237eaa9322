/*
 * Holds the English text for the recurring-expenses screen as one data class whose defaults supply
 * every entry. Entries that embed a value, such as an item title or a date, are lambdas that build
 * the sentence from their arguments.
 */
package com.symedex.app.ui.i18n

/**
 * Being a data class, a variant set can be made with copy that overrides only some entries. For
 * example, meta("Food", "Weekly", "Friday") yields "Food · Weekly · Due Friday".
 */
data class RecurringStrings(
    val subtitle: String = "Rent, bills, allowances and renewals",
    val skipTitle: (String) -> String = { "Skip this cycle of \"$it\"?" },
    val skipBody: String =
        "No transaction is recorded. The due date moves forward by one billing cycle.",
    val skip: String = "Skip",
    val deleteBody: String = "This stops future occurrences. This can't be undone.",
    val emptyTitle: String = "No recurring expenses",
    val emptyBody: String = "Add a bill or scheduled expense to track it.",
    // Month review
    val thisMonth: String = "This month",
    val allClearTitle: String = "All clear",
    val allClearBody: String = "Nothing left to approve this month.",
    val doneThisMonth: (String) -> String = { "Done this month ($it)" },
    val approvedOn: (String) -> String = { "Approved $it" },
    val later: (String) -> String = { "Scheduled for later months ($it)" },
    val meta: (String, String, String) -> String = { category, cycle, due ->
        "$category · $cycle · Due $due"
    },
    val overdue: String = "overdue",
    val pastDue: String = "past due",
    val addTitle: String = "Add recurring expense",
    val titleHint: String = "Title (e.g. House rent, Wifi bill)",
    val firstDue: String = "First due date",
    val approveTitle: (String) -> String = { "Approve $it" },
    val approveBody: String =
        "Logs this as an expense transaction and clears it from this month's list.",
    val paidOn: String = "Paid on",
    val rescheduleBody: String = "Moves this item out of Due until the new date arrives.",
    val newDate: String = "New date",
    val upcoming: String = "Due",
) {
    // Other names the recurring screen uses for the entries above.
    val empty: String get() = emptyTitle
    // These aliases are getters that read emptyTitle and allClearBody on each access, so
    // overriding either in a copy changes them too.
    val noneDue: String get() = allClearBody
}
