/*
 * Sends a budget update keyed to the first day of the given month, then refreshes budgets; a
 * failure whose message contains "already exists" shows a duplicate-budget message instead of the
 * generic one.
 */
package com.symedex.app.ui

import com.symedex.app.data.remote.Repository
import java.time.LocalDate

internal suspend fun AppStore.updateBudgetBody(
    id: String,
    categoryId: String,
    target: Double,
    monthStart: LocalDate,
    repeatMonthly: Boolean,
    applyToFuture: Boolean,
) {
    try {
        Repository.updateBudget(id, categoryId, target, monthStart.withDayOfMonth(1).toString(), repeatMonthly, applyToFuture)
        refreshBudgets(); lastMessage = s.msg.budgetUpdated
    } catch (e: Exception) {
        lastMessage = if (e.message?.contains("already exists") == true) s.msg.budgetExists else s.msg.budgetUpdateFailed
    }
}
