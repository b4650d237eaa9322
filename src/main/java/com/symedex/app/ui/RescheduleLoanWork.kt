package com.symedex.app.ui

import com.symedex.app.data.remote.Repository
import com.symedex.app.ui.i18n.friendlyError

// rescheduleLoan — update a loan's next due date, then reload the loans.

internal suspend fun AppStore.rescheduleLoanWork(
    id: String,
    newDate: String
) {
    try {
        val updated = Repository.rescheduleLoan(id, newDate)
        // The server's returned row is stored before the refresh; on failure the old row stays and
        // no refresh runs.
        loanRowsById[id] = updated
        refreshLoans()
        lastMessage = s.msg.rescheduled
    } catch (t: Exception) {
        lastMessage = friendlyError(t, s.msg.rescheduleFailed)
    }
}
