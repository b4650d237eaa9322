/*
 * Creates a monthly budget optimistically: the item goes into the in-memory list and the local
 * cache first, and only then is the remote insert tried. A duplicate-key failure undoes the local
 * copy. Any other failure keeps it and queues an ADD_BUDGET operation with the same id and dates.
 * lastMessage reports which of the three outcomes happened.
 */
package com.symedex.app.ui

import com.symedex.app.data.remote.Repository
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun AppStore.commitBudget(monthStart: LocalDate, categoryId: String, target: Double, repeatMonthly: Boolean) {
    val id = UUID.randomUUID().toString()
    // Any day of the month maps to that month's first and last day, so a February date ends on the
    // 28th or 29th.
    val startDate = monthStart.withDayOfMonth(1).toString()
    val endDate = monthStart.with(TemporalAdjusters.lastDayOfMonth()).toString()
    // An unknown categoryId yields an empty name rather than a failure.
    val categoryName = categories.firstOrNull { it.id == categoryId }?.name.orEmpty()
    val created = BudgetItem(id, categoryId, categoryName, target, 0.0, "monthly", startDate, repeatMonthly)
    budgets.add(created)
    db.budgetCacheDao().insertAll(listOf(created.toCache()))
    try {
        Repository.insertBudget(id, categoryId, target, startDate, endDate, repeatMonthly)
        lastMessage = s.msg.budgetCreated
    } catch (ex: Exception) {
        // A unique-key violation means a budget for this category and month already exists.
        val duplicate = ex.message?.contains("budgets_user_category_month_key") == true
        if (duplicate) {
            budgets.removeAll { it.id == id }
            // The whole cache is rewritten from the list so it no longer holds the removed item.
            db.budgetCacheDao().replaceAll(budgets.map { b -> b.toCache() })
            lastMessage = s.msg.budgetExists
        } else {
            // Queue the operation for a later sync.
            enqueue(OpType.ADD_BUDGET, Json.encodeToString(
                AddBudgetOp(id, categoryId, target, startDate, endDate, repeatMonthly)
            ))
            lastMessage = s.msg.savedOffline
        }
    }
}
