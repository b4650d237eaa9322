package com.symedex.app.ui

/**
 * Type defaults from income, so loans must pass it explicitly. Adjustable is false for loans and
 * for any sourceType starting with loan_.
 */
data class TransactionItem(
    val id: String,
    val category: String,
    val note: String,
    val amount: Double,
    val income: Boolean,
    val date: String,
    val proofPath: String? = null,
    val categoryId: String = "",
    val createdAt: String = "",
    // booking kinds: expense|income|loan_in|loan_out
    val type: String = if (income) "income" else "expense",
    val sourceType: String? = null
) {
    // A loan entry (loan_in / loan_out)
    fun isLoan() = type == "loan_in" || type == "loan_out"

    // Adjustable when it is neither a loan entry nor made from a loan
    val adjustable: Boolean
        get() = !isLoan() && sourceType?.startsWith("loan_") != true
}
