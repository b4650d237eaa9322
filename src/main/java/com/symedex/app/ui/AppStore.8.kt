package com.symedex.app.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.remote.RecurringExpenseRow
import com.symedex.app.data.remote.Repository
import com.symedex.app.ui.i18n.friendlyError
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Holds recurring-expense state for the UI and mirrors the list into the local database cache.
 */
class AppStore(application: Application, internal val db: AppDatabase) : AndroidViewModel(application) {
    val categories = mutableStateListOf<CategoryItem>()
    val recurringExpenses = mutableStateListOf<RecurringExpenseItem>()
    val recurringDoneThisMonth = mutableStateListOf<RecurringDoneItem>()

    internal val recurringExpenseRowsById = mutableMapOf<String, RecurringExpenseRow>()

    internal suspend fun refreshRecurringExpenses() {
        val rows = Repository.listRecurringExpenses()
        // Rebuilt from scratch on every refresh, so rows deleted elsewhere drop out of the approve
        // lookup.
        recurringExpenseRowsById.clear()
        rows.forEach { recurringExpenseRowsById[it.id] = it }
        val now = LocalDate.now()
        val items = rows.map {
            // Only the date prefix is parsed; an unreadable due date falls back to today and shows
            // 0 days left.
            val next = runCatching { LocalDate.parse(it.nextDueDate.take(10)) }.getOrDefault(now)
            // Days left go negative once overdue: a due date 3 days ago gives -3.
            RecurringExpenseItem(
                it.id,
                it.categoryId,
                it.categories?.name ?: "",
                it.title,
                it.amount,
                it.billingCycle.replaceFirstChar { ch -> ch.uppercase() },
                next.toString(),
                ChronoUnit.DAYS.between(now, next).toInt(),
            )
        }
        recurringExpenses.clear()
        recurringExpenses.addAll(items)
        db.recurringExpenseCacheDao().replaceAll(items.map { it.toCache() })

        // "Done this month": recurring approvals created since the 1st of the current month.
        val monthStart = now.withDayOfMonth(1)
            .atStartOfDay(ZoneId.systemDefault())
            .toOffsetDateTime()
            .toString()
        // If this call fails, the previous "done" list is kept rather than cleared.
        runCatching { Repository.listRecurringApprovalsSince(monthStart) }.onSuccess { approved ->
            recurringDoneThisMonth.clear()
            recurringDoneThisMonth.addAll(approved.map {
                // Name falls back from the live title to the approval note, then the generic
                // label.
                val nm = it.sourceId?.let { id -> recurringExpenseRowsById[id]?.title }
                    ?: it.note
                    ?: getS().nav.recurringExpenses
                RecurringDoneItem(it.id, nm, it.amount, (it.createdAt ?: it.date).take(10))
            })
        }
    }

    fun addRecurringExpense(title: String, amount: Double, cycle: String, categoryId: String?, firstDueDate: String) {
        viewModelScope.launch {
            try {
                Repository.createRecurringExpense(
                    CreateRecurringExpenseRequest(
                        title = title,
                        amount = amount,
                        billingCycle = cycle.lowercase(),
                        categoryId = categoryId,
                        nextDueDate = firstDueDate,
                    )
                )
                setLastMessage(getS().msg.recurringAdded)
                refreshRecurringExpenses()
            } catch (e: Exception) {
                setLastMessage(friendlyError(e, getS().msg.recurringFailed))
            }
        }
    }

    fun deleteRecurringExpense(id: String) {
        viewModelScope.launch {
            // Removed locally before the server call; on failure the delete is queued and the item
            // stays hidden.
            recurringExpenses.removeAll { it.id == id }
            recurringExpenseRowsById.remove(id)
            db.recurringExpenseCacheDao().replaceAll(recurringExpenses.map { it.toCache() })
            try {
                Repository.deleteRecurringExpense(id)
                setLastMessage(getS().msg.recurringRemoved)
            } catch (e: Exception) {
                enqueue("delete_recurring_expense", Json.encodeToString(DeleteByIdOp.serializer(), DeleteByIdOp(id)))
                setLastMessage(getS().msg.removedOffline)
            }
        }
    }

    fun approveRecurringExpense(id: String, amount: Double, date: String) {
        viewModelScope.launch {
            try {
                // On a cache miss, first() throws if the id no longer exists, which reports
                // approveFailed.
                val expense = recurringExpenseRowsById[id]
                    ?: Repository.listRecurringExpenses().first { it.id == id }
                val updated = Repository.approveRecurringExpense(expense, amount, date)
                recurringExpenseRowsById[id] = updated
                refreshRecurringExpenses()
                refreshTransactions()
                refreshBudgets()
                setLastMessage(getS().msg.approved)
            } catch (e: Exception) {
                setLastMessage(friendlyError(e, getS().msg.approveFailed))
            }
        }
    }
}
