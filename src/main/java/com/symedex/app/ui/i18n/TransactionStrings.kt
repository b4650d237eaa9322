/*
 * Holds the English text for the transactions screen as default constructor values of one
 * immutable data class, so a caller can get the full set from a no-argument constructor or replace
 * single entries by named arguments or copy. Most fields are fixed strings, and a few are lambdas
 * that build a sentence from values passed in.
 */
package com.symedex.app.ui.i18n

/**
 * The summary lambda takes count, income and expense as already formatted strings and adds the
 * plus and minus signs itself, e.g. "3", "500", "200" gives "3 transactions · +500 · −200". loanIn
 * and loanOut start with " · " so they can be appended to another label.
 */
data class TransactionStrings(
    val subtitle: String = "Income and expenses in BDT",
    val month: String = "Month",
    val range: String = "Range",
    val allTime: String = "All time",
    val from: String = "From",
    val to: String = "To",
    val loans: String = "Loans",
    val hideFilters: String = "Hide filters",
    val moreFilters: String = "More filters",
    val moreFiltersLabel: String = "Category, search & sort",
    val allCategories: String = "All categories",
    val pickType: String = "Pick Expense or Income to filter by category.",
    val search: String = "Search note or category",
    val newestEntered: String = "Newest entered",
    val transactionDate: String = "Transaction date",
    val summary: (String, String, String) -> String = { c, i, e -> "$c transactions · +$i · −$e" },
    val emptyTitle: String = "No transactions",
    val emptyBody: String = "Add your first income or expense.",
    val noMatchTitle: String = "Nothing matches",
    val noMatchBody: String = "Try another month or clear some filters.",
    val loanIn: String = " · loan in",
    val loanOut: String = " · loan out",
    val noNote: String = "No note",
    val adjustItem: (String) -> String = { "Adjust $it transaction" },
    val adjustTitle: String = "Adjust transaction",
    val addBalancing: String = "Add balancing entry",
    val adjustBody: String =
        "Transactions are locked once recorded. Entering a different amount adds a balancing " +
            "entry — the original stays in your history untouched.",
    val original: (String) -> String = { "Original: $it" },
    val correctedAmount: String = "Corrected amount",
    val addTitle: String = "Add transaction",
    val noteOptional: String = "Note (optional)",
    val receiptOptional: String = "Attach receipt (optional)",
    val screenTitle: String = "Transactions",
    val logCta: String = "＋ Add",
    val expenses: String = "Expenses",
    val incomes: String = "Income",
)
