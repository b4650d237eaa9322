/*
 * Asks the repository to skip one recurring expense, stores the returned row under its id,
 * refreshes the list, then sets a success or failure message.
 */
package com.symedex.app.ui

import com.symedex.app.data.remote.Repository
import com.symedex.app.ui.i18n.friendlyError

internal suspend fun AppStore.skipRecurringExpenseBody(id: String) {
    try {
        val row = Repository.skipRecurringExpense(id)
        recurringExpenseRowsById[id] = row
        refreshRecurringExpenses()
        lastMessage = s.msg.skipped
    } catch (e: Exception) {
        lastMessage = friendlyError(e, s.msg.skipFailed)
    }
}
