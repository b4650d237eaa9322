/*
 * Holds the default English text for the budgets screen in one immutable data class; any entry can
 * be replaced through the constructor or copy(). Entries that embed a name, amount or percentage
 * are functions that build the text from their arguments, so spentOf("500", "1,000") gives "500
 * spent of 1,000".
 */
package com.symedex.app.ui.i18n

data class BudgetStrings(
    val subtitle: String = "Monthly spending targets",
    val emptyTitle: String = "No budgets",
    val emptyBody: String = "Create a target to track your spending.",
    val deleteTitle: (String) -> String = { "Delete \"$it\" budget?" },
    val deleteBody: String =
        "This removes the budget target. If it repeats monthly, earlier months stop " +
            "repeating too. This can't be undone.",
    val repeatsSuffix: String = " · repeats monthly",
    val over: String = "Over budget",
    val editItem: (String) -> String = { "Edit $it budget" },
    val deleteItem: (String) -> String = { "Delete $it budget" },
    val ofTarget: (String) -> String = { "of $it" },
    val newTitle: String = "New budget",
    val editTitle: String = "Edit budget",
    val target: String = "Target amount (BDT)",
    val repeatMonthly: String = "Repeat monthly",
    val applyTo: String = "Apply changes to",
    val thisMonth: String = "This month",
    val thisAndFuture: String = "This & future",
    val heading: String = "Budgets",
    val add: String = "Add",
    val deleteBudget: String = "Delete budget",
    val spentOf: (String, String) -> String = { spent, target -> "$spent spent of $target" },
    val percentUsed: (Int) -> String = { "$it% used" },
) {
    // Other names the budgets screen uses for the entries above.
    val empty: String get() = emptyTitle
    // These are getters, not stored fields, so copy() and equals ignore them and they always
    // return the current thisMonth value.
    val thisMonthOnly: String get() = thisMonth
    // Reads thisAndFuture on each access, so replacing that entry changes this one too.
    val applyToFuture: String get() = thisAndFuture
}
