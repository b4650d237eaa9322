/*
 * Reschedules a recurring expense remotely, then stores the returned row under its id before
 * refreshing the list.
 */
package com.symedex.app.ui

import com.symedex.app.data.remote.Repository
import com.symedex.app.ui.i18n.friendlyError

// rescheduleRecurringExpense — update a recurring expense's next due date.

internal suspend fun AppStore.rescheduleRecurringExpenseWork(
    id: String,
    newDate: String
) {
    try {
        val updated = Repository.rescheduleRecurringExpense(id, newDate)
        recurringExpenseRowsById[id] = updated
        refreshRecurringExpenses()
        lastMessage = s.msg.rescheduled
    } catch (t: Exception) {
        // Nothing is queued for retry here; a failure only sets a message.
        lastMessage = friendlyError(t, s.msg.rescheduleFailed)
    }
}
