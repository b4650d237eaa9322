package com.symedex.app.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.remote.Repository
import com.symedex.app.data.remote.WishlistRow
import com.symedex.app.ui.i18n.friendlyError
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AppStore(application: Application) : AndroidViewModel(application) {
    val wishlist = mutableStateListOf<WishlistItem>()
    val savingsAccounts = mutableStateListOf<SavingsAccountItem>()
    val savingsPlans = mutableStateListOf<SavingsPlanItem>()
    val savingsEntries = mutableStateListOf<SavingsEntryItem>()
    private lateinit var db: AppDatabase
    private val wishlistRowsById = mutableMapOf<String, WishlistRow>()

    fun deleteWishlist(id: String) {
        viewModelScope.launch {
            // The item leaves the screen and the cache before the server call, so it stays removed
            // even when the delete must be queued.
            wishlist.removeAll { it.id == id }
            wishlistRowsById.remove(id)
            db.wishlistCacheDao().replaceAll(wishlist.map { it.toCache() })
            try {
                Repository.deleteWishlistItem(id)
                setLastMessage(s.msg.itemRemoved)
            } catch (_: Exception) {
                // Server delete failed: queue it for a later sync.
                enqueue("delete_wishlist", Json.encodeToString(DeleteByIdOp.serializer(), DeleteByIdOp(id)))
                setLastMessage(s.msg.removedOffline)
            }
        }
    }

    fun purchaseWishlistItem(id: String, amount: Double, categoryId: String?, date: String) {
        viewModelScope.launch {
            try {
                // A row missing from the local map is fetched from the server; if the id is absent
                // there too, first throws and the user sees the purchase-failed message.
                val row = wishlistRowsById[id] ?: Repository.listWishlist().first { it.id == id }
                Repository.purchaseWishlistItem(row, amount, categoryId, date)
                refreshWishlist()
                refreshTransactions()
                refreshBudgets()
                setLastMessage(s.msg.purchased)
            } catch (e: Exception) {
                setLastMessage(friendlyError(e, s.msg.purchaseFailed))
            }
        }
    }



    private suspend fun refreshSavings() {
        val accountRows = Repository.listSavingsAccounts()
        val planRows = Repository.listSavingsPlans()
        val accounts = accountRows.map { SavingsAccountItem(it.id, it.name, it.currency) }
        val plans = planRows.map {
            SavingsPlanItem(it.id, it.savingsAccountId, it.type, it.amount, it.nextDueDate, it.status)
        }
        // Entries come nested in plans and carry no plan id, so each is tagged with its parent's
        // id; a null list counts as empty.
        val entries = planRows.flatMap { plan ->
            (plan.savingsEntries ?: emptyList()).map {
                SavingsEntryItem(it.id, plan.id, it.amount, it.date, it.proofPath)
            }
        }
        savingsAccounts.clear(); savingsAccounts.addAll(accounts)
        savingsPlans.clear(); savingsPlans.addAll(plans)
        savingsEntries.clear(); savingsEntries.addAll(entries)

        // The cache is written only after the visible lists are replaced.
        db.savingsAccountCacheDao().replaceAll(accounts.map { it.toCache() })
        db.savingsPlanCacheDao().replaceAll(plans.map { it.toCache() })
        db.savingsEntryCacheDao().replaceAll(entries.map { it.toCache() })
    }

    /**
     * Sums the entries of every plan under the account; plan amounts are not counted. Entries 50
     * and 25 on one plan plus 10 on another give 85; an unknown account gives 0.0.
     */
    fun savingsBalance(accountId: String): Double = savingsPlans
        .filter { it.accountId == accountId }
        .sumOf { plan -> savingsEntries.filter { it.planId == plan.id }.sumOf { it.amount } }

    fun addSavingsAccount(name: String, currency: String) {
        viewModelScope.launch {
            try {
                Repository.addSavingsAccount(name, currency)
                refreshSavings()
                // The "%@" placeholder in the message takes the account name.
                setLastMessage(s.successAddedSavingsAccount.replace("%@", name))
            } catch (e: Exception) {
                setLastMessage(friendlyError(e, s.msg.genericError))
            }
        }
    }

}
