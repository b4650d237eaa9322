package com.symedex.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symedex.app.data.remote.SupabaseModule
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class AppStore(app: Application) : AndroidViewModel(app) {

    private var realtimeStarted = false
    fun startRealtime() {
        // Runs once per AppStore; a second call would open duplicate channels and trigger every
        // refresh twice.
        if (realtimeStarted) return; realtimeStarted = true
        subscribeTable("categories") { refreshCategories() }
        subscribeTable("transactions") { refreshTransactions(); refreshBudgets() }
        subscribeTable("budgets") { refreshBudgets() }
        subscribeTable("recurring_expenses") { refreshRecurringExpenses() }
        subscribeTable("loans") { refreshLoans() }
        subscribeTable("wishlist_items") { refreshWishlist() }
        subscribeTable("savings_accounts") { refreshSavings() }
        subscribeTable("savings_plans") { refreshSavings() }
        subscribeTable("savings_entries") { refreshSavings() }
    }

    // Listens for changes on one table in the "public" schema and runs onChange for each of them.
    private fun subscribeTable(tableName: String, onChange: suspend () -> Unit) {
        val client = SupabaseModule.client
        val channel = client.realtime.channel("store-$tableName")
        // Set up before subscribe() below because the library needs listeners added before the
        // channel joins. runCatching keeps one failed refresh from ending the collection.
        channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = tableName
        }.onEach { runCatching { onChange() } }.launchIn(viewModelScope)
        // A failed subscribe is dropped, leaving that table without live updates.
        viewModelScope.launch { runCatching { channel.subscribe() } }
    }

}
