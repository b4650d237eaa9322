package com.symedex.app.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import com.symedex.app.data.local.AppDatabase

class AppStore(application: Application) : AndroidViewModel(application) {
    /**
     * Built from the Application this AndroidViewModel holds, so no Activity is referenced after a
     * configuration change.
     */
    private val db = AppDatabase.getInstance(application)

    /**
     * Compose snapshot lists: composables reading them recompose when entries change. Private, so
     * only this store mutates them.
     */
    private val categories = mutableStateListOf<CategoryItem>()
    private val transactions = mutableStateListOf<TransactionItem>()
    private val budgets = mutableStateListOf<BudgetItem>()
    private val recurringExpenses = mutableStateListOf<RecurringExpenseItem>()
    private val loans = mutableStateListOf<LoanItem>()
    private val wishlist = mutableStateListOf<WishlistItem>()
    private val savingsAccounts = mutableStateListOf<SavingsAccountItem>()
    private val savingsPlans = mutableStateListOf<SavingsPlanItem>()
    private val savingsEntries = mutableStateListOf<SavingsEntryItem>()

    // Replaces every in-memory list with the rows stored in the local cache.
    private suspend fun loadFromCache() {
        // Clearing first makes each load a replacement rather than an append; an empty table
        // leaves its list empty. Lists refresh one at a time, in this order.
        categories.clear()
        categories.addAll(db.categoryCacheDao().getAll().map { it.toItem() })
        transactions.clear()
        transactions.addAll(db.transactionCacheDao().getAll().map { it.toItem() })
        budgets.clear()
        budgets.addAll(db.budgetCacheDao().getAll().map { it.toItem() })
        recurringExpenses.clear()
        recurringExpenses.addAll(db.recurringExpenseCacheDao().getAll().map { it.toItem() })
        loans.clear()
        loans.addAll(db.loanCacheDao().getAll().map { it.toItem() })
        wishlist.clear()
        wishlist.addAll(db.wishlistCacheDao().getAll().map { it.toItem() })
        savingsAccounts.clear()
        savingsAccounts.addAll(db.savingsAccountCacheDao().getAll().map { it.toItem() })
        savingsPlans.clear()
        savingsPlans.addAll(db.savingsPlanCacheDao().getAll().map { it.toItem() })
        savingsEntries.clear()
        savingsEntries.addAll(db.savingsEntryCacheDao().getAll().map { it.toItem() })
    }
}
