/*
 * Holds the default English text for the categories screen as a data class of plain strings, each
 * replaceable through the constructor or copy(). Unlike the budget strings it has no function
 * entries, so no name is inserted into deleteBody or the titles.
 */
package com.symedex.app.ui.i18n

data class CategoryStrings(
    val subtitle: String = "Organize your income and expenses",
    val expenseSection: String = "Expense categories",
    val incomeSection: String = "Income categories",
    val noExpense: String = "No expense categories",
    val noIncome: String = "No income categories",
    val addOne: String = "Add one to get started.",
    val deleteBody: String =
        "This can't be undone. If it's still used by any transactions or budgets, " +
            "deletion is blocked until those are reassigned or removed.",
    val newTitle: String = "New category",
    val editTitle: String = "Edit category",
    val typeLocked: String =
        "Type can't be changed after creation — make a new category instead.",
    val empty: String = "No categories yet",
)
