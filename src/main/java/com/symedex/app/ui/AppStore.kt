package com.symedex.app.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.remote.LoanRow
import com.symedex.app.data.remote.RecurringExpenseRow
import com.symedex.app.data.remote.TransactionRow
import com.symedex.app.data.remote.WishlistRow
import com.symedex.app.ui.i18n.Strings
import com.symedex.app.ui.i18n.friendlyError
import com.symedex.app.ui.i18n.stringsFor
import com.symedex.app.ui.prefs.UserPrefs
import kotlinx.coroutines.launch

class AppStore(application: Application) : AndroidViewModel(application) {

    private var realtimeStarted = false

    /**
     * These are snapshot lists, so Compose recomposes readers when items change.
     */
    val categories    = mutableStateListOf<CategoryItem>()
    val transactions  = mutableStateListOf<TransactionItem>()
    val budgets       = mutableStateListOf<BudgetItem>()
    val recurringExpenses = mutableStateListOf<RecurringExpenseItem>()
    val recurringDoneThisMonth = mutableStateListOf<RecurringDoneItem>()
    val loans         = mutableStateListOf<LoanItem>()
    val wishlist      = mutableStateListOf<WishlistItem>()
    val savingsAccounts = mutableStateListOf<SavingsAccountItem>()
    val savingsPlans    = mutableStateListOf<SavingsPlanItem>()
    val savingsEntries  = mutableStateListOf<SavingsEntryItem>()
    var lastMessage by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false)
    /** Writes queued on the device waiting to be synced. */
    var pendingCount by mutableStateOf(0)

    private val db = AppDatabase.getInstance(application)

    /** Full loan rows, keyed by loan id. */
    private val loanRowsById = mutableMapOf<String, LoanRow>()
    /** Full recurring-expense rows, keyed by row id. */
    private val recurringExpenseRowsById = mutableMapOf<String, RecurringExpenseRow>()
    private val transactionRowsById = mutableMapOf<String, TransactionRow>()
    private val wishlistRowsById = mutableMapOf<String, WishlistRow>()

    private val connectivityManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    init {
        // Replay queued writes whenever a network with internet comes up.
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            object : ConnectivityManager.NetworkCallback() {
                // This also fires for each matching network already up at registration, and again
                // on every reconnect.
                override fun onAvailable(network: Network) {
                    flushOutbox()
                }
            },
        )
    }

    /**
     * This is resolved on every access, so a language change in UserPrefs applies to the next
     * message.
     */
    private val s: Strings get() = stringsFor(UserPrefs.lang)

    /** Income minus expenses over all loaded transactions. */
    fun safeToSpend(): Double =
        transactions.sumOf { if (it.income) it.amount else -it.amount }

    /**
     * Instant-feel load: render the device's local mirror first, then try the
     * network and overwrite with fresh data. When offline, the screens still
     * open with the last synced data instead of failing.
     */
    fun loadAll() {
        viewModelScope.launch {
            loading = true
            // The cache is loaded before any network call, so the screens fill at once and the
            // catch below can tell whether there is anything to show.
            loadFromCache()
            refreshPendingCount()
            flushOutbox() // drains any queued writes
            // The first refresh that throws skips all the ones after it, so those lists keep their
            // cached contents.
            try {
                refreshCategories()
                refreshTransactions()
                refreshBudgets()
                refreshRecurringExpenses()
                refreshLoans()
                refreshWishlist()
                refreshSavings()
            } catch (e: Exception) {
                // Cached data counts as present if any of these three lists is non-empty. Then a
                // failed refresh is reported as offline rather than as a load error.
                lastMessage = if (transactions.isEmpty() && budgets.isEmpty() && loans.isEmpty())
                    friendlyError(e, s.msg.loadFailed)
                else "Offline — showing your last synced data"
            } finally {
                // This runs in finally so the spinner clears even when a refresh throws.
                loading = false
            }
        }
    }

}
