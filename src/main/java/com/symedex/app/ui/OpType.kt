package com.symedex.app.ui

/**
 * Operation-type identifiers. The constant values are used as discriminators
 * and must stay unchanged.
 */
internal object OpType {
    // Transactions
    const val ADD_TRANSACTION = "add_transaction"

    // Recurring expenses
    const val ADD_RECURRING_EXPENSE = "add_recurring_expense"
    /**
     * Every value must also stay distinct from all others here; two types sharing a string could
     * not be told apart.
     */
    const val DELETE_RECURRING_EXPENSE = "delete_recurring_expense"

    // Savings plans / contributions
    const val ADD_SAVINGS_PLAN = "add_savings_plan"
    const val LOG_CONTRIBUTION = "log_contribution"
    const val DELETE_SAVINGS_PLAN = "delete_savings_plan"

    // Savings accounts
    const val ADD_SAVINGS_ACCOUNT = "add_savings_account"
    const val DELETE_SAVINGS_ACCOUNT = "delete_savings_account"

    // Loans
    const val ADD_LOAN = "add_loan"
    /**
     * Payments on a loan are their own operation type, separate from adding or deleting one.
     */
    const val RECORD_PAYMENT = "record_payment"
    const val DELETE_LOAN = "delete_loan"

    // Categories
    const val ADD_CATEGORY = "add_category"
    const val UPDATE_CATEGORY = "update_category"

    // Wishlist
    const val ADD_WISHLIST = "add_wishlist"
    const val DELETE_WISHLIST = "delete_wishlist"

    // Budgets
    const val ADD_BUDGET = "add_budget"
    const val DELETE_BUDGET = "delete_budget"
}
