package com.symedex.app.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.remote.Repository
import com.symedex.app.data.remote.TransactionRow
import com.symedex.app.ui.i18n.friendlyError
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * App-wide state and actions.
 */
class AppStore(application: Application) : AndroidViewModel(application) {

    // MARK: - UI state
    val categories = mutableStateListOf<CategoryItem>()
    val budgets = mutableStateListOf<BudgetItem>()
    private val transactionRowsById: Map<String, TransactionRow>
    private val db: AppDatabase

    // MARK: - Transaction actions

    fun adjustTransaction(id: String, correctedAmount: Double, date: String) {
        viewModelScope.launch {
            try {
                val row = transactionRowsById[id]
                    ?: Repository.listTransactions().first { it.id == id }
                Repository.adjustTransaction(row, correctedAmount, date)
                // Budgets are refreshed too, since a corrected amount can change their spent
                // totals.
                refreshTransactions()
                refreshBudgets()
                setLastMessage(s.msg.balancingAdded)
            } catch (e: Exception) {
                setLastMessage(e.friendlyError(s.msg.adjustFailed))
            }
        }
    }

    /**
     * A failure in listBudgets propagates, so callers must catch it.
     */
    internal suspend fun refreshBudgets() {
        val rows = Repository.listBudgets()
        val items = rows.map { row ->
            BudgetItem(row.id, row.categoryId, row.categories?.name.orEmpty(), row.targetAmount,
                spent = runCatching { Repository.spentForBudget(row) }.getOrDefault(0.0),
                period = row.period, startDate = row.startDate.take(10), repeatMonthly = row.repeatMonthly)
        }
        budgets.clear(); budgets.addAll(items)
        // The cache is rewritten with the same items so it matches the list on screen.
        db.budgetCacheDao().replaceAll(items.map { it.toCache() })
    }

    fun addBudget(categoryId: String, target: Double,
                  monthStart: java.time.LocalDate = java.time.LocalDate.now(),
                  repeatMonthly: Boolean = true) {
        viewModelScope.launch {
            try {
                Repository.createBudget(categoryId, target, monthStart.format(DateTimeFormatter.ISO_LOCAL_DATE), repeatMonthly)
                refreshBudgets(); setLastMessage(s.msg.budgetSaved)
            } catch (e: Exception) { setLastMessage(e.friendlyError(s.msg.saveBudgetFailed)) }
        }
    }

    fun updateBudget(id: String, categoryId: String, target: Double, monthStart: java.time.LocalDate,
                     repeatMonthly: Boolean, applyToFuture: Boolean) {
        viewModelScope.launch {
            try {
                Repository.updateBudget(id, categoryId, target, monthStart.format(DateTimeFormatter.ISO_LOCAL_DATE),
                    repeatMonthly, applyToFuture)
                refreshBudgets(); setLastMessage(s.msg.budgetSaved)
            } catch (e: Exception) { setLastMessage(e.friendlyError(s.msg.saveBudgetFailed)) }
        }
    }

    fun deleteBudget(id: String) {
        viewModelScope.launch {
            // Removed locally before the server call and not restored on failure; the queued
            // delete is expected to finish it.
            budgets.removeAll { it.id == id }
            db.budgetCacheDao().replaceAll(budgets.map { it.toCache() })
            try { Repository.deleteBudget(id); setLastMessage(s.msg.budgetDeleted) }
            catch (_: Exception) {
                // Server unreachable: queue the delete for a later sync
                enqueue("delete_budget", Json.encodeToString(DeleteByIdOp(id))); setLastMessage(s.msg.deletedOffline)
            }
        }
    }

}
