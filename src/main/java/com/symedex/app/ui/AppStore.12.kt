package com.symedex.app.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.remote.Repository
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AppStore(application: Application, private val db: AppDatabase) : AndroidViewModel(application) {
    val savingsAccounts = mutableStateListOf<SavingsAccountItem>()
    val savingsPlans = mutableStateListOf<SavingsPlanItem>()
    val savingsEntries = mutableStateListOf<SavingsEntryItem>()

    fun deleteSavingsAccount(id: String) {
        viewModelScope.launch {
            // Collect the plan ids before the plans are removed: entries point to plans, not
            // accounts, so after the next lines this set would come out empty and the account's
            // entries would stay.
            val planIds = savingsPlans.filter { it.accountId == id }.map { it.id }.toSet()
            savingsAccounts.removeAll { it.id == id }
            savingsPlans.removeAll { it.accountId == id }
            savingsEntries.removeAll { it.planId in planIds }
            // Each cache table is rewritten from the whole in-memory list, so the cache mirrors
            // the UI state before the remote call runs.
            db.savingsAccountCacheDao().replaceAll(savingsAccounts.map { it.toCache() })
            db.savingsPlanCacheDao().replaceAll(savingsPlans.map { it.toCache() })
            db.savingsEntryCacheDao().replaceAll(savingsEntries.map { it.toCache() })
            // On failure the deletion is queued for a later sync
            try {
                Repository.deleteSavingsAccount(id)
                lastMessage = s.msg.accountRemoved
            } catch (e: Exception) {
                enqueue("delete_savings_account", Json.encodeToString(DeleteByIdOp(id)))
                lastMessage = s.msg.removedOffline
            }
        }
    }

    fun addSavingsPlan(accountId: String, type: String, amount: Double, nextDueDate: String?) {
        viewModelScope.launch {
            // Unlike the deletes, an add only touches local state and cache after the server call
            // succeeds, and a failed add is not queued.
            runCatching { Repository.createSavingsPlan(accountId, type, amount, nextDueDate) }
                .onSuccess { plan ->
                    val item = plan.toItem()
                    savingsPlans.add(item)
                    db.savingsPlanCacheDao().replaceAll(savingsPlans.map { it.toCache() })
                    lastMessage = s.msg.planAdded
                }
                .onFailure { error ->
                    lastMessage = error.message ?: s.msg.failedAddPlan
                }
        }
    }

    fun deleteSavingsPlan(id: String) {
        viewModelScope.launch {
            savingsPlans.removeAll { it.id == id }
            // A plan's entries are dropped along with it.
            savingsEntries.removeAll { it.planId == id }
            db.savingsPlanCacheDao().replaceAll(savingsPlans.map { it.toCache() })
            db.savingsEntryCacheDao().replaceAll(savingsEntries.map { it.toCache() })
            // On failure the deletion is queued for a later sync
            try {
                Repository.deleteSavingsPlan(id)
                lastMessage = s.msg.planRemoved
            } catch (e: Exception) {
                enqueue("delete_savings_plan", Json.encodeToString(DeleteByIdOp(id)))
                lastMessage = s.msg.removedOffline
            }
        }
    }

}
