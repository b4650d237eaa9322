/*
 * Adds a recurring expense locally and then remotely. A successful insert stores the returned row
 * under the local id in recurringExpenseRowsById. Any failure keeps the local item and queues an
 * ADD_RECURRING_EXPENSE operation.
 */
package com.symedex.app.ui

import com.symedex.app.data.remote.Repository
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun AppStore.commitRecurringExpense(
    title: String,
    amount: Double,
    categoryId: String?,
    cycle: String,
    firstDueDate: String,
) {
    val id = UUID.randomUUID().toString()
    // The remote and queued copies get the lowercase cycle, while the display copy only
    // capitalizes the first letter, so "monthly" shows as "Monthly".
    val billingCycle = cycle.lowercase()
    // Whole days from today, negative once the due date has passed; a non-ISO date throws here
    // before anything is stored.
    val daysUntil = java.time.temporal.ChronoUnit.DAYS
        .between(java.time.LocalDate.now(), java.time.LocalDate.parse(firstDueDate)).toInt()
    val catName = categories.firstOrNull { it.id == categoryId }?.name ?: ""
    val item = RecurringExpenseItem(
        id, categoryId, catName, title, amount,
        cycle.replaceFirstChar { it.uppercase() },
        firstDueDate, daysUntil
    )
    recurringExpenses.add(item)
    db.recurringExpenseCacheDao().insertAll(listOf(item.toCache()))
    try {
        val row = Repository.insertRecurringExpense(
            id, categoryId, title, amount, billingCycle, firstDueDate
        )
        recurringExpenseRowsById[id] = row
        lastMessage = s.msg.recurringAdded
    } catch (e: Exception) {
        // Queue the operation for a later sync.
        enqueue(
            OpType.ADD_RECURRING_EXPENSE,
            Json.encodeToString(
                AddRecurringExpenseOp(id, categoryId, title, amount, billingCycle, firstDueDate)
            ),
        )
        lastMessage = s.msg.savedOffline
    }
}
