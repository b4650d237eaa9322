package com.symedex.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.local.PendingOp
import com.symedex.app.data.remote.LoanRow
import com.symedex.app.data.remote.RecurringExpenseRow
import com.symedex.app.data.remote.SupabaseModule
import com.symedex.app.data.remote.TransactionRow
import com.symedex.app.data.remote.WishlistRow
import com.symedex.app.ui.auth.clearPromoAccessCache
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.launch

class AppStore(application: Application) : AndroidViewModel(application) {
    private val db = AppDatabase.get(application)

    /**
     * Keyed by row id; emptied on sign-out along with the lists.
     */
    private val transactionRowsById = mutableMapOf<String, TransactionRow>()
    private val loanRowsById = mutableMapOf<String, LoanRow>()  // loanId → LoanRow
    private val recurringExpenseRowsById = mutableMapOf<String, RecurringExpenseRow>()
    private val wishlistRowsById = mutableMapOf<String, WishlistRow>()

    fun signOut() {
        viewModelScope.launch {
            // Clear the promo-access cache.
            clearPromoAccessCache(getApplication())
            // Sign out of Supabase auth; a failure here does not stop the local cleanup.
            runCatching { SupabaseModule.client.auth.signOut() }
            // Clear all in-memory state.
            categories.clear(); transactions.clear(); budgets.clear()
            recurringExpenses.clear(); recurringDoneThisMonth.clear(); loans.clear()
            wishlist.clear(); savingsAccounts.clear(); savingsPlans.clear(); savingsEntries.clear()
            loanRowsById.clear(); recurringExpenseRowsById.clear()
            transactionRowsById.clear(); wishlistRowsById.clear()
            // Wipe the local cache and the outbox.
            db.categoryCacheDao().clear(); db.transactionCacheDao().clear()
            db.budgetCacheDao().clear(); db.recurringExpenseCacheDao().clear()
            db.loanCacheDao().clear(); db.wishlistCacheDao().clear()
            db.savingsAccountCacheDao().clear(); db.savingsPlanCacheDao().clear()
            // Clearing the outbox drops unsent ops, so they are never replayed after sign-out.
            db.savingsEntryCacheDao().clear(); db.pendingOpDao().clear()
            setPendingCount(0)
        }
    }

    /**
     * Recounts from the table instead of adjusting a counter, so the shown count always matches
     * what is queued.
     */
    private suspend fun refreshPendingCount() { setPendingCount(db.pendingOpDao().count()) }

    internal fun enqueue(type: String, payloadJson: String) {
        viewModelScope.launch {
            db.pendingOpDao().insert(PendingOp(type = type, payloadJson = payloadJson))
            refreshPendingCount()
        }
    }

    /**
     * Replays all queued ops in order, deleting each one that succeeds.
     * Stops at the first failure.
     */
    fun flushOutbox() {
        viewModelScope.launch {
            // Snapshot of the queue; ops enqueued while this pass runs wait for the next flush.
            val ops = db.pendingOpDao().getAll()
            for (op in ops) {
                // A failed replay is caught, not rethrown, so a failure only ends this pass; the
                // op stays queued and is retried on the next flush.
                val ok = runCatching { replay(op) }.isSuccess
                if (ok) {
                    // Deleted only after its replay succeeds, so a crash between the two replays
                    // the op again.
                    db.pendingOpDao().delete(op.opId)
                    refreshPendingCount()
                } else {
                    // Stop on first failure.
                    break
                }
            }
        }
    }

}
