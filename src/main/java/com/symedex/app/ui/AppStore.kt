/*
 * Keeps the app's finance data (categories, transactions, budgets, recurring expenses, loans,
 * wishlist and savings) in Compose snapshot lists and keeps them in step with a local database
 * cache and the remote Repository. Reads follow one path: each refresh method fetches server rows,
 * maps them to UI items, replaces the in-memory list and then overwrites the matching cache table;
 * loadAll shows the cache first and then runs every refresh. Many writes here change the list and
 * cache first, then call the Repository, and on failure store the call as a JSON pending op
 * through enqueue. flushOutbox replays those ops through replay on load and when a network with
 * internet appears. Realtime subscriptions rerun the matching refresh, and signOut wipes the
 * lists, the row maps, the cache and the outbox.
 */
package com.symedex.app.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.local.PendingOp
import com.symedex.app.data.media.ImageCompressor
import com.symedex.app.data.remote.ApiRefusedException
import com.symedex.app.data.remote.LoanRow
import com.symedex.app.data.remote.RecurringExpenseRow
import com.symedex.app.data.remote.Repository
import com.symedex.app.data.remote.SupabaseModule
import com.symedex.app.data.remote.TransactionRow
import com.symedex.app.data.remote.WishlistRow
import com.symedex.app.ui.auth.clearPromoAccessCache
import com.symedex.app.ui.i18n.Strings
import com.symedex.app.ui.i18n.friendlyError
import com.symedex.app.ui.i18n.currentStrings
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import io.github.jan.supabase.realtime.channel
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * App-wide state and actions.
 *
 * Holds categories and transactions as Compose snapshot lists, so the UI recomposes on change, and
 * mirrors each list into the local cache. Holds recurring-expense state for the UI and mirrors the
 * list into the local database cache.
 */
class AppStore(application: Application) : AndroidViewModel(application) {

    /**
     * Guards startRealtime so each table's channel is set up at most once per store; nothing here
     * sets it back to false.
     */
    private var realtimeStarted = false

    /**
     * Each list is replaced wholesale by its refresh method and by loadFromCache; many write
     * actions here edit it in place before the server has answered.
     */
    val categories    = mutableStateListOf<CategoryItem>()
    val transactions  = mutableStateListOf<TransactionItem>()
    val budgets       = mutableStateListOf<BudgetItem>()
    val recurringExpenses = mutableStateListOf<RecurringExpenseItem>()
    /**
     * Filled only in refreshRecurringExpenses from the server and never from the cache, so it
     * stays empty until a refresh succeeds.
     */
    val recurringDoneThisMonth = mutableStateListOf<RecurringDoneItem>()
    val loans         = mutableStateListOf<LoanItem>()
    val wishlist      = mutableStateListOf<WishlistItem>()
    val savingsAccounts = mutableStateListOf<SavingsAccountItem>()
    val savingsPlans    = mutableStateListOf<SavingsPlanItem>()
    val savingsEntries  = mutableStateListOf<SavingsEntryItem>()
    /**
     * One message slot for the user: each action overwrites it, so only the latest outcome is
     * kept.
     */
    var lastMessage by mutableStateOf<String?>(null)
    /**
     * True only while loadAll's coroutine runs, from before the cache load until every refresh has
     * finished or one has thrown.
     */
    var loading by mutableStateOf(false)
    /** Writes queued on the device waiting to be synced. */
    var pendingCount by mutableStateOf(0)
    /**
     * Forms asked for from outside a screen (the shell's transactions/new, transactions/{id} and
     * loans/{id} routes): the screen shows the form while set and clears it on close.
     */
    var addTransactionRequested by mutableStateOf(false)
    var editTransactionId by mutableStateOf<String?>(null)
    var editLoanId by mutableStateOf<String?>(null)

    /**
     * One database per application from getInstance; it holds both the cache tables and the
     * pending-op outbox that flushOutbox drains.
     */
    internal val db = AppDatabase.getInstance(application)

    /**
     * Full server rows for loans, keyed by id, because Repository calls such as recordLoanPayment,
     * voidLoan results and sendLoanReminder work with a whole row while LoanItem keeps only
     * display fields; when an id is missing, callers fetch the row with getLoan instead.
     */
    internal val loanRowsById = mutableMapOf<String, LoanRow>()
    /** Full recurring-expense rows, keyed by row id. */
    internal val recurringExpenseRowsById = mutableMapOf<String, RecurringExpenseRow>()
    /**
     * Same role for adjustTransaction; cleared and rebuilt on every refreshTransactions.
     */
    private val transactionRowsById = mutableMapOf<String, TransactionRow>()
    /**
     * Same role for purchaseWishlistItem; it holds only rows not marked cancelled, as filtered in
     * refreshWishlist.
     */
    private val wishlistRowsById = mutableMapOf<String, WishlistRow>()

    /**
     * Used only to register and unregister networkCallback.
     */
    private val connectivityManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Unregistered in onCleared.
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // The system calls this for each network that matches the request, including one already
        // up at registration, so a flush may also start soon after the store is created;
        // flushOutbox moves the work into viewModelScope.
        override fun onAvailable(network: Network) {
            flushOutbox()
        }
    }

    init {
        // Replay queued writes whenever a network with internet comes up.
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            networkCallback,
        )
    }

    /**
     * A getter, so each read picks up the strings for the language in effect at that moment rather
     * than at construction.
     */
    internal val s: Strings get() = currentStrings()

    /**
     * These only set state; the screen watching the flag or id opens the form and resets it when
     * the form closes.
     */
    fun openAddTransaction() { addTransactionRequested = true }
    fun openEditTransaction(id: String) { editTransactionId = id }
    fun openEditLoan(id: String) { editLoanId = id }
    // This app keeps no chits of their own, so a chit opens the loan form.
    fun openEditChit(id: String) = openEditLoan(id)

    /** Income minus expenses over all loaded transactions. */
    fun safeToSpend(): Double =
        transactions.sumOf { if (it.income) it.amount else -it.amount }

    /**
     * Instant-feel load: render the device's local mirror first, then try the
     * network and overwrite with fresh data. When offline, the screens still
     * open with the last synced data instead of failing.
     */
    fun loadAll() {
        // The cache is put on screen before any network call. flushOutbox only launches its own
        // coroutine, so the refreshes below start without waiting for queued writes to finish.
        viewModelScope.launch {
            loading = true
            loadFromCache()
            refreshPendingCount()
            flushOutbox() // drains any queued writes
            // The refreshes run one after another; the first that throws skips the rest, so every
            // list after it keeps its cached contents.
            try {
                refreshCategories()
                refreshTransactions()
                refreshBudgets()
                refreshRecurringExpenses()
                refreshLoans()
                refreshWishlist()
                refreshSavings()
            } catch (e: Exception) {
                // When transactions, budgets and loans are all empty the user has nothing to look
                // at, so the actual error is shown; otherwise the offline notice tells them the
                // cached data is on screen.
                lastMessage = if (transactions.isEmpty() && budgets.isEmpty() && loans.isEmpty())
                    friendlyError(e, s.msg.loadFailed)
                else "Offline — showing your last synced data"
            } finally {
                loading = false
            }
        }
    }

    // Replaces every in-memory list with the rows stored in the local cache.
    private suspend fun loadFromCache() {
        // recurringDoneThisMonth and the row maps are not loaded here, so row-based actions fall
        // back to fetching from the server until a refresh fills the maps.
        categories.clear()
        categories.addAll(db.categoryCacheDao().getAll().map { it.toItem() })
        transactions.clear()
        transactions.addAll(db.transactionCacheDao().getAll().map { it.toItem() })
        budgets.clear()
        budgets.addAll(db.budgetCacheDao().getAll().map { it.toItem() })
        recurringExpenses.clear()
        recurringExpenses.addAll(db.recurringExpenseCacheDao().getAll().map { it.toItem() })
        loans.clear()
        loans.addAll(db.loanCacheDao().getAll().map { it.toItem() })
        wishlist.clear()
        wishlist.addAll(db.wishlistCacheDao().getAll().map { it.toItem() })
        savingsAccounts.clear()
        savingsAccounts.addAll(db.savingsAccountCacheDao().getAll().map { it.toItem() })
        savingsPlans.clear()
        savingsPlans.addAll(db.savingsPlanCacheDao().getAll().map { it.toItem() })
        savingsEntries.clear()
        savingsEntries.addAll(db.savingsEntryCacheDao().getAll().map { it.toItem() })
    }

    fun startRealtime() {
        // The flag is set before any subscription, so a second call returns at once even if the
        // first one's subscriptions later fail.
        if (realtimeStarted) return; realtimeStarted = true
        subscribeTable("categories") { refreshCategories() }
        // A transaction change also reloads budgets because each budget's spent value comes from
        // Repository.spentForBudget, which is only called in refreshBudgets.
        subscribeTable("transactions") { refreshTransactions(); refreshBudgets() }
        subscribeTable("budgets") { refreshBudgets() }
        subscribeTable("recurring_expenses") { refreshRecurringExpenses() }
        subscribeTable("loans") { refreshLoans() }
        subscribeTable("wishlist_items") { refreshWishlist() }
        // All three savings tables rerun the same combined refresh, which reloads accounts, plans
        // and nested entries together.
        subscribeTable("savings_accounts") { refreshSavings() }
        subscribeTable("savings_plans") { refreshSavings() }
        subscribeTable("savings_entries") { refreshSavings() }
    }

    // Listens for changes on one table in the "public" schema and runs onChange for each of them.
    private fun subscribeTable(tableName: String, onChange: suspend () -> Unit) {
        val client = SupabaseModule.client
        // One channel per table, named "store-" plus the table name; onCleared removes all of
        // them.
        val channel = client.channel("store-$tableName")
        // PostgresAction is the base type of inserts, updates and deletes, so every kind of change
        // triggers onChange. runCatching around onChange keeps one failed refresh from ending the
        // collection and with it all later updates for the table.
        channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = tableName
        }.onEach { runCatching { onChange() } }.launchIn(viewModelScope)
        // The change flow is collected before subscribe is called, so changes arriving right after
        // joining still reach onChange. A failed subscribe is swallowed, and that table then gets
        // no live updates.
        viewModelScope.launch { runCatching { channel.subscribe() } }
    }

    // The channels live in the shared client and outlive this store: drop them, so the store of a
    // relaunched activity gets fresh ones instead of these already joined.
    override fun onCleared() {
        // Pairs with the registration in init; without it the callback would keep calling
        // flushOutbox on this cleared store.
        connectivityManager.unregisterNetworkCallback(networkCallback)
        // viewModelScope is already cancelled when onCleared runs, so this blocks the calling
        // thread until the channels are removed or the removal fails.
        kotlinx.coroutines.runBlocking { runCatching { SupabaseModule.client.realtime.removeAllChannels() } }
    }

    /**
     * The steps run in order inside one coroutine: promo cache, then auth, then memory, then disk.
     */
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
            // The row maps are cleared too, so a later action cannot pass a previous account's
            // rows to Repository calls.
            loanRowsById.clear(); recurringExpenseRowsById.clear()
            transactionRowsById.clear(); wishlistRowsById.clear()
            // Wipe the local cache and the outbox.
            db.categoryCacheDao().clear(); db.transactionCacheDao().clear()
            db.budgetCacheDao().clear(); db.recurringExpenseCacheDao().clear()
            db.loanCacheDao().clear(); db.wishlistCacheDao().clear()
            db.savingsAccountCacheDao().clear(); db.savingsPlanCacheDao().clear()
            // Clearing pending ops drops writes not yet synced; they are never sent under the next
            // account.
            db.savingsEntryCacheDao().clear(); db.pendingOpDao().clear()
            // Set directly, since the outbox was just emptied.
            pendingCount = 0
        }
    }

    /**
     * Counts rows in the outbox table, so the value matches what flushOutbox would replay.
     */
    private suspend fun refreshPendingCount() { pendingCount = db.pendingOpDao().count() }

    /**
     * Returns before the insert runs, so pendingCount updates a moment after the caller's message.
     * type must be an OpType that replay handles, and payloadJson must decode as that op's class:
     * an unknown type replays as a success and is deleted, and a payload that cannot be decoded
     * counts as a failure.
     */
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
        // Each call launches its own coroutine over the ops as read at that moment.
        viewModelScope.launch {
            val ops = db.pendingOpDao().getAll()
            for (op in ops) {
                // Any exception counts as failure, whether from decoding the payload or from the
                // Repository call.
                val ok = runCatching { replay(op) }.isSuccess
                // An op is deleted by opId only after its replay succeeds, so if the process dies
                // midway, the same op is replayed next time. Breaking on failure keeps later ops
                // from reaching the server before earlier ones, for example a RECORD_PAYMENT
                // queued after the ADD_LOAN for the same loan.
                if (ok) {
                    db.pendingOpDao().delete(op.opId)
                    refreshPendingCount()
                } else {
                    // Stop on first failure.
                    break
                }
            }
        }
    }

    // Replays one queued pending operation: decodes its stored payload and forwards it
    // to the matching repository call. Unknown operation types are ignored.
    private suspend fun replay(op: PendingOp) {
        when (op.type) {
            OpType.ADD_TRANSACTION -> {
                // Create payloads carry the id made on the device, so the server row gets the same
                // id as the item already in the local list and cache.
                val p = Json.decodeFromString<AddTransactionOp>(op.payloadJson)
                Repository.insertTransaction(
                    id = p.id, categoryId = p.categoryId, type = p.type,
                    amount = p.amount, note = p.note, date = p.date, proofPath = p.proofPath,
                )
            }
            OpType.ADD_BUDGET -> {
                val p = Json.decodeFromString<AddBudgetOp>(op.payloadJson)
                Repository.insertBudget(
                    id = p.id, categoryId = p.categoryId, targetAmount = p.target,
                    startDate = p.startDate, endDate = p.endDate, repeatMonthly = p.repeatMonthly,
                )
            }
            OpType.UPDATE_CATEGORY -> {
                val p = Json.decodeFromString<UpdateCategoryOp>(op.payloadJson)
                Repository.updateCategory(p.id, p.name, p.color)
            }
            OpType.ADD_CATEGORY -> {
                val p = Json.decodeFromString<AddCategoryOp>(op.payloadJson)
                Repository.insertCategory(p.id, p.name, p.type, p.color)
            }
            OpType.DELETE_BUDGET ->
                Repository.deleteBudget(Json.decodeFromString<DeleteByIdOp>(op.payloadJson).id)
            OpType.DELETE_WISHLIST ->
                Repository.deleteWishlistItem(Json.decodeFromString<DeleteByIdOp>(op.payloadJson).id)
            OpType.ADD_WISHLIST -> {
                val p = Json.decodeFromString<AddWishlistOp>(op.payloadJson)
                Repository.insertWishlistItem(p.id, p.title, p.cost, p.priority, imagePath = p.imagePath)
            }
            OpType.ADD_RECURRING_EXPENSE -> {
                val p = Json.decodeFromString<AddRecurringExpenseOp>(op.payloadJson)
                Repository.insertRecurringExpense(
                    id = p.id, categoryId = p.categoryId, title = p.title,
                    amount = p.amount, billingCycle = p.billingCycle, nextDueDate = p.nextDueDate,
                )
            }
            OpType.DELETE_RECURRING_EXPENSE ->
                Repository.deleteRecurringExpense(
                    Json.decodeFromString<DeleteByIdOp>(op.payloadJson).id,
                )
            // A null date in the payload falls back to the day of the replay, not the day the loan
            // was entered.
            OpType.ADD_LOAN -> {
                val p = Json.decodeFromString<AddLoanOp>(op.payloadJson)
                Repository.createLoan(
                    id = p.id, personName = p.person, given = p.given, amount = p.amount,
                    scheduledDate = p.scheduledDate, funding = p.funding,
                    purchaseCategoryId = p.purchaseCategoryId, date = p.date ?: LocalDate.now().toString(),
                    proofPath = p.proofPath,
                )
            }
            // The loan row is fetched from the server here rather than taken from loanRowsById, so
            // the payment is applied to the server's row as it is at replay time.
            OpType.RECORD_PAYMENT -> {
                val p = Json.decodeFromString<RecordPaymentOp>(op.payloadJson)
                Repository.recordLoanPayment(Repository.getLoan(p.loanId), p.amount, p.proofPath)
            }
            OpType.DELETE_LOAN ->
                Repository.deleteLoan(Json.decodeFromString<DeleteByIdOp>(op.payloadJson).id)
            OpType.DELETE_SAVINGS_PLAN ->
                Repository.deleteSavingsPlan(
                    Json.decodeFromString<DeleteByIdOp>(op.payloadJson).id,
                )
            OpType.ADD_SAVINGS_ACCOUNT -> {
                val p = Json.decodeFromString<AddSavingsAccountOp>(op.payloadJson)
                Repository.insertSavingsAccount(p.id, p.name, p.currency)
            }
            OpType.DELETE_SAVINGS_ACCOUNT ->
                Repository.deleteSavingsAccount(
                    Json.decodeFromString<DeleteByIdOp>(op.payloadJson).id,
                )
            OpType.ADD_SAVINGS_PLAN -> {
                val p = Json.decodeFromString<AddSavingsPlanOp>(op.payloadJson)
                Repository.insertSavingsPlan(p.id, p.accountId, p.type, p.amount, p.nextDueDate)
            }
            // planNextDueDate is the due date before logContribution moved the plan forward
            // locally, the same value the direct call would have sent.
            OpType.LOG_CONTRIBUTION -> {
                val p = Json.decodeFromString<LogContributionOp>(op.payloadJson)
                Repository.addSavingsEntry(
                    id = p.id, planId = p.planId, planType = p.planType,
                    planNextDueDate = p.planNextDueDate, amount = p.amount,
                    date = p.date, proofPath = p.proofPath, currency = p.currency,
                )
            }
        }
    }

    /**
     * Compress a picked image and upload it to the given bucket, returning the
     * stored path. Never throws: on failure the reason is shown as the last
     * message and null is returned.
     */
    internal suspend fun uploadAttachment(bucket: String, uri: Uri?): String? {
        // No picked image yields null without touching lastMessage; callers treat a null path with
        // a non-null uri as a failed upload.
        if (uri == null) return null
        return runCatching {
            // Compression runs on the Default dispatcher because it is CPU work on the image
            // bytes.
            val image = withContext(Dispatchers.Default) {
                ImageCompressor.compress(getApplication<Application>().contentResolver, uri)
            }
            // The stored path the Repository returns becomes the result; callers save it as
            // proofPath or imagePath.
            Repository.uploadFile(bucket, image.bytes, image.contentType)
        }.onFailure { e ->
            // Tell the user why the image was refused.
            lastMessage = when (e) {
                is ApiRefusedException -> e.message
                is ImageCompressor.UnsupportedImageException -> s.msg.imagesOnly
                else -> s.msg.attachmentFailed
            }
        }.getOrNull()
    }

    /**
     * The fetch happens before the list is cleared, so a failed request leaves the current list
     * and cache untouched.
     */
    private suspend fun refreshCategories() {
        val items = Repository.listCategories()
            .map { CategoryItem(id = it.id, name = it.name, type = it.type, color = it.color) }
        categories.clear()
        categories.addAll(items)
        // The cache is overwritten only after the in-memory list, and only with what the server
        // returned.
        db.categoryCacheDao().replaceAll(items.map { it.toCache() })
    }

    fun addCategory(name: String, type: String, color: String?, onCreated: (CategoryItem) -> Unit = {}) {
        // The create, its cache write and its offline handling live in commitCategory.
        viewModelScope.launch { commitCategory(name, type, color, onCreated) }
    }

    fun updateCategory(id: String, name: String, color: String?) {
        viewModelScope.launch {
            val idx = categories.indexOfFirst { it.id == id }
            // An unknown id changes nothing locally, on the server or in the outbox.
            if (idx < 0) return@launch
            // Optimistic local update — works offline too.
            categories[idx] = categories[idx].copy(name = name, color = color)
            // Only the edited row is written to the cache instead of replacing the whole table.
            db.categoryCacheDao().insertAll(listOf(categories[idx].toCache()))
            try {
                Repository.updateCategory(id, name, color)
                lastMessage = s.msg.categoryUpdated
            } catch (e: Exception) {
                // Offline: queue the rename for a later sync.
                enqueue(OpType.UPDATE_CATEGORY, Json.encodeToString(UpdateCategoryOp(id, name, color)))
                lastMessage = s.msg.savedOffline
            }
        }
    }

    fun deleteCategory(id: String) {
        viewModelScope.launch { deleteCategoryWork(id) }
    }

    // ===== Transactions =====

    private suspend fun refreshTransactions() {
        // Like refreshCategories, the list is only touched after the server call returns.
        val transactionRows = Repository.listTransactions()
        transactionRowsById.clear()
        transactionRows.forEach { transactionRowsById[it.id] = it }
        // Type income or loan_in counts as money in; any other type counts as money out, which
        // safeToSpend subtracts.
        val items = transactionRows.map {
            TransactionItem(
                id = it.id,
                category = it.categories?.name.orEmpty(),
                note = it.note.orEmpty(),
                amount = it.amount,
                income = it.type == "income" || it.type == "loan_in",
                date = it.date.take(10),
                proofPath = it.proofPath,
                categoryId = it.categoryId,
                createdAt = it.createdAt ?: it.date,
                type = it.type,
                sourceType = it.sourceType,
            )
        }
        // date keeps its first ten characters, the yyyy-MM-dd part of an ISO timestamp, and
        // createdAt falls back to that full date string when the server sends none.
        transactions.clear()
        transactions.addAll(items)
        db.transactionCacheDao().replaceAll(items.map { it.toCache() })
    }

    fun addTransaction(
        categoryId: String,
        note: String,
        amount: Double,
        income: Boolean,
        proofUri: Uri? = null,
    ) {
        // Note that addTransactionWork takes the arguments in a different order from this method's
        // parameters.
        viewModelScope.launch { addTransactionWork(income, proofUri, note, amount, categoryId) }
    }

    // MARK: - Transaction actions

    fun adjustTransaction(id: String, correctedAmount: Double, date: String = LocalDate.now().toString()) {
        // Server-only: nothing changes locally before the server accepts the change, and a failure
        // is reported but not queued.
        viewModelScope.launch {
            try {
                // An id missing from the map leads to a full transaction fetch; first throws when
                // the id is not there either, which ends in the adjustFailed message.
                val row = transactionRowsById[id]
                    ?: Repository.listTransactions().first { it.id == id }
                Repository.adjustTransaction(row, correctedAmount, date)
                // Transactions and budgets are both reloaded, since budget spent values are
                // computed from transactions.
                refreshTransactions()
                refreshBudgets()
                lastMessage = s.msg.balancingAdded
            } catch (e: Exception) {
                lastMessage = friendlyError(e, s.msg.adjustFailed)
            }
        }
    }

    /**
     * Makes one spentForBudget call per budget; a failed calculation shows 0.0 spent instead of
     * dropping the whole budget list.
     */
    internal suspend fun refreshBudgets() {
        val rows = Repository.listBudgets()
        val items = rows.map { row ->
            BudgetItem(row.id, row.categoryId, row.categories?.name.orEmpty(), row.targetAmount,
                spent = runCatching { Repository.spentForBudget(row) }.getOrDefault(0.0),
                period = row.period, startDate = row.startDate.take(10), repeatMonthly = row.repeatMonthly)
        }
        budgets.clear(); budgets.addAll(items)
        db.budgetCacheDao().replaceAll(items.map { it.toCache() })
    }

    fun addBudget(categoryId: String, target: Double,
                  monthStart: LocalDate = LocalDate.now(),
                  repeatMonthly: Boolean = true) {
        // monthStart defaults to today; what commitBudget does with a mid-month date is decided
        // there.
        viewModelScope.launch { commitBudget(monthStart, categoryId, target, repeatMonthly) }
    }

    fun updateBudget(id: String, categoryId: String, target: Double, monthStart: LocalDate,
                     repeatMonthly: Boolean, applyToFuture: Boolean) {
        viewModelScope.launch { updateBudgetBody(id, categoryId, target, monthStart, repeatMonthly, applyToFuture) }
    }

    fun deleteBudget(id: String) {
        viewModelScope.launch {
            // The cache is rewritten from the whole remaining list rather than deleting one row.
            budgets.removeAll { it.id == id }
            db.budgetCacheDao().replaceAll(budgets.map { it.toCache() })
            try { Repository.deleteBudget(id); lastMessage = s.msg.budgetDeleted }
            catch (_: Exception) {
                // Server unreachable: queue the delete for a later sync
                enqueue(OpType.DELETE_BUDGET, Json.encodeToString(DeleteByIdOp(id))); lastMessage = s.msg.deletedOffline
            }
        }
    }

    /**
     * rows also rebuild recurringExpenseRowsById, which the done-this-month titles below read.
     */
    internal suspend fun refreshRecurringExpenses() {
        val rows = Repository.listRecurringExpenses()
        recurringExpenseRowsById.clear()
        rows.forEach { recurringExpenseRowsById[it.id] = it }
        val now = LocalDate.now()
        val items = rows.map {
            // An unreadable due date counts as today, so its days value is 0.
            val next = runCatching { LocalDate.parse(it.nextDueDate.take(10)) }.getOrDefault(now)
            // billingCycle is shown with its first letter upper-cased, so monthly becomes Monthly;
            // the last field is the day count from today to the due date, negative when overdue,
            // for example -3 for a date three days past.
            RecurringExpenseItem(
                it.id,
                it.categoryId,
                it.categories?.name ?: "",
                it.title,
                it.amount,
                it.billingCycle.replaceFirstChar { ch -> ch.uppercase() },
                next.toString(),
                ChronoUnit.DAYS.between(now, next).toInt(),
            )
        }
        recurringExpenses.clear()
        recurringExpenses.addAll(items)
        db.recurringExpenseCacheDao().replaceAll(items.map { it.toCache() })

        // "Done this month": recurring approvals created since the 1st of the current month.
        val monthStart = now.withDayOfMonth(1)
            .atStartOfDay(ZoneId.systemDefault())
            .toOffsetDateTime()
            .toString()
        // A failure here is swallowed, so the expense list above stays updated and the done list
        // keeps its previous contents.
        runCatching { Repository.listRecurringApprovalsSince(monthStart) }.onSuccess { approved ->
            recurringDoneThisMonth.clear()
            recurringDoneThisMonth.addAll(approved.map {
                // The title comes from the linked expense when its source id is known, then from
                // the approval's note, then from the generic section name.
                val title = it.sourceId?.let { id -> recurringExpenseRowsById[id]?.title }
                    ?: it.note
                    ?: s.nav.recurringExpenses
                // The shown date uses createdAt when present, else the transaction date, cut to
                // yyyy-MM-dd.
                RecurringDoneItem(it.id, title, it.amount, (it.createdAt ?: it.date).take(10))
            })
        }
    }

    fun addRecurringExpense(title: String, amount: Double, cycle: String, categoryId: String?, firstDueDate: String) {
        // Cycle and first due date are passed on unchanged to commitRecurringExpense.
        viewModelScope.launch { commitRecurringExpense(title, amount, categoryId, cycle, firstDueDate) }
    }

    fun deleteRecurringExpense(id: String) {
        viewModelScope.launch {
            // The row map entry is dropped too, so approve and skip fall back to a server fetch
            // for this id.
            recurringExpenses.removeAll { it.id == id }
            recurringExpenseRowsById.remove(id)
            db.recurringExpenseCacheDao().replaceAll(recurringExpenses.map { it.toCache() })
            try {
                Repository.deleteRecurringExpense(id)
                lastMessage = s.msg.recurringRemoved
            } catch (e: Exception) {
                // The explicit serializer gives the same JSON as the reified encodeToString used
                // elsewhere.
                enqueue(OpType.DELETE_RECURRING_EXPENSE, Json.encodeToString(DeleteByIdOp.serializer(), DeleteByIdOp(id)))
                lastMessage = s.msg.removedOffline
            }
        }
    }

    /**
     * Server-only like adjustTransaction: nothing is queued on failure.
     */
    fun approveRecurringExpense(id: String, amount: Double, date: String) {
        viewModelScope.launch {
            try {
                // An id not in the map leads to a full fetch; first throws if the id is absent
                // there too.
                val expense = recurringExpenseRowsById[id]
                    ?: Repository.listRecurringExpenses().first { it.id == id }
                val updated = Repository.approveRecurringExpense(expense, amount, date)
                // The returned row is stored at once, though refreshRecurringExpenses rebuilds the
                // map right after.
                recurringExpenseRowsById[id] = updated
                // Approval changes the expense's schedule, adds to the done list and affects
                // transactions and budget spent, so all three are reloaded.
                refreshRecurringExpenses()
                refreshTransactions()
                refreshBudgets()
                lastMessage = s.msg.approved
            } catch (e: Exception) {
                lastMessage = friendlyError(e, s.msg.approveFailed)
            }
        }
    }

    /**
     * due defaults to 30 days from today and funding to cash.
     */
    fun addLoan(
        person: String,
        given: Boolean,
        amount: Double,
        proofUri: Uri? = null,
        funding: String = "cash",
        purchaseCategoryId: String? = null,
        date: String = LocalDate.now().toString(),
        due: String = LocalDate.now().plusDays(30).toString(),
    ) {
        viewModelScope.launch {
            // The id is made here so a queued ADD_LOAN creates the server row under the same id as
            // the local item.
            val id = UUID.randomUUID().toString()
            // The upload runs before anything is shown; a failure leaves proofPath null and the
            // loan is still saved without proof.
            val proofPath = uploadAttachment("receipts", proofUri)
            // A new loan starts with remaining equal to total and unsettled.
            val item = LoanItem(
                id = id,
                person = person,
                given = given,
                total = amount,
                remaining = amount,
                due = due,
                settled = false,
                proofPath = proofPath,
                funding = funding,
            )
            // The local list and cache get the loan before the server is asked.
            loans.add(item)
            db.loanCacheDao().insertAll(listOf(item.toCache()))
            try {
                val row = Repository.createLoan(
                    id = id,
                    personName = person,
                    given = given,
                    amount = amount,
                    scheduledDate = due,
                    funding = funding,
                    purchaseCategoryId = purchaseCategoryId,
                    date = date,
                    proofPath = proofPath,
                )
                // Keeps the server row so a later payment or reminder can use it without a fetch.
                loanRowsById[id] = row
                // Only transactions are reloaded; the local loan item stays as built above until
                // the next refreshLoans.
                refreshTransactions()
                // A failed upload has already put its reason in lastMessage; the success text is
                // set only when no file was picked or the upload worked, so that reason is not
                // overwritten.
                if (proofUri == null || proofPath != null) lastMessage = s.msg.loanAdded
            } catch (e: Exception) {
                // Server call failed: queue the operation for a later sync.
                enqueue(
                    OpType.ADD_LOAN,
                    Json.encodeToString(
                        AddLoanOp(
                            id = id,
                            person = person,
                            given = given,
                            amount = amount,
                            scheduledDate = due,
                            proofPath = proofPath,
                            funding = funding,
                            purchaseCategoryId = purchaseCategoryId,
                            date = date,
                        ),
                    ),
                )
                lastMessage = s.msg.savedOffline
            }
        }
    }

    fun recordPayment(id: String, amount: Double, proofUri: Uri? = null) {
        viewModelScope.launch {
            val idx = loans.indexOfFirst { it.id == id }
            // An unknown id ends here before anything is uploaded.
            if (idx < 0) return@launch
            val proofPath = uploadAttachment("receipts", proofUri)
            val existing = loans[idx]
            // Remaining never drops below zero: with 100 left and a payment of 150, remaining
            // becomes 0 and the loan shows as settled, while the server still receives 150.
            val remaining = (existing.remaining - amount).coerceAtLeast(0.0)
            val updated = existing.copy(
                remaining = remaining,
                settled = remaining == 0.0,
            )
            loans[idx] = updated
            db.loanCacheDao().insertAll(listOf(loans[idx].toCache()))
            try {
                // Falls back to fetching the loan when the map has no row, for example after
                // loadFromCache only.
                val row = loanRowsById[id] ?: Repository.getLoan(id)
                val updatedRow = Repository.recordLoanPayment(row, amount, proofPath)
                loanRowsById[id] = updatedRow
                // Same rule as in addLoan: a failed upload's message is kept.
                if (proofUri == null || proofPath != null) lastMessage = s.msg.paymentRecorded
            } catch (e: Exception) {
                // Server call failed: queue the operation for a later sync.
                enqueue(
                    OpType.RECORD_PAYMENT,
                    Json.encodeToString(
                        RecordPaymentOp(
                            loanId = id,
                            amount = amount,
                            proofPath = proofPath,
                        ),
                    ),
                )
                lastMessage = s.msg.savedOffline
            }
        }
    }

    fun skipRecurringExpense(id: String) {
        viewModelScope.launch {
            skipRecurringExpenseBody(id)
        }
    }

    fun rescheduleRecurringExpense(id: String, newDate: String) {
        viewModelScope.launch {
            rescheduleRecurringExpenseWork(id, newDate)
        }
    }

    /**
     * The fetch happens before any list or map changes, so a failure leaves them as they were.
     */
    internal suspend fun refreshLoans() {
        val rows = Repository.listLoans()
        loanRowsById.clear()
        rows.forEach { loanRowsById[it.id] = it }
        // type given marks money lent out and status settled marks a closed loan; the due date is
        // cut to yyyy-MM-dd.
        val mapped = rows.map { row ->
            LoanItem(
                id = row.id,
                person = row.personName,
                given = row.type == "given",
                total = row.totalAmount,
                remaining = row.remainingAmount,
                due = row.scheduledDate.take(10),
                settled = row.status == "settled",
                proofPath = row.proofPath,
                funding = row.funding,
            )
        }
        loans.clear()
        loans.addAll(mapped)
        db.loanCacheDao().replaceAll(mapped.map { it.toCache() })
    }

    // Remove a loan locally and from the cache, then delete it on the server; if that
    // fails, queue the delete in the outbox and announce the loan as deleted offline
    fun deleteLoan(id: String) {
        viewModelScope.launch {
            loans.removeAll { it.id == id }
            loanRowsById.remove(id)
            // The cache is rewritten from the whole remaining list, dropping the deleted loan.
            db.loanCacheDao().replaceAll(loans.map { it.toCache() })
            try {
                Repository.deleteLoan(id)
                lastMessage = s.msg.loanDeleted
            } catch (e: Exception) {
                enqueue(OpType.DELETE_LOAN, Json.encodeToString(DeleteByIdOp.serializer(), DeleteByIdOp(id)))
                lastMessage = s.msg.deletedOffline
            }
        }
    }

    // Reschedule a loan to a new date
    fun rescheduleLoan(id: String, newDate: String) {
        // The work lives in rescheduleLoanWork.
        viewModelScope.launch { rescheduleLoanWork(id, newDate) }
    }

    // Void an unsettled lent loan: nothing more is expected back, so the server closes it with
    // nothing remaining.
    fun voidLoan(id: String) {
        viewModelScope.launch {
            try {
                // Server-only: the returned row is kept, then refreshLoans rebuilds the list, the
                // cache and the row map; a failure is reported and not queued.
                loanRowsById[id] = Repository.voidLoan(id)
                refreshLoans()
                lastMessage = s.msg.loanVoided
            } catch (e: Exception) {
                lastMessage = friendlyError(e, s.msg.voidFailed)
            }
        }
    }

    /** What is still owed to you on money lent out. */
    val lentOutBalance: Double get() = loans.filter { it.given }.sumOf { it.remaining }

    /** What you still owe on money borrowed. */
    val borrowedBalance: Double get() = loans.filter { !it.given }.sumOf { it.remaining }

    // Send a reminder for a loan to the loan's person. Tells the user when no
    // e-mail address is known or when the reminder has failed
    fun sendReminder(id: String) {
        // A loan missing from the map is fetched; a fetch failure ends in the reminderFailed
        // message.
        viewModelScope.launch {
            try {
                val row = loanRowsById[id] ?: Repository.getLoan(id)

                // No Repository call is made when the loan has no e-mail address.
                if (row.personEmail.isNullOrBlank()) {
                    lastMessage = s.msg.noEmail(row.personName)
                    return@launch
                }

                Repository.sendLoanReminder(row)
                lastMessage = s.msg.reminderSent(row.personName)
            } catch (e: Exception) {
                lastMessage = friendlyError(e, s.msg.reminderFailed)
            }
        }
    }

    // Re-query the server for un-cancelled wishlist rows and rebuild the in-memory
    // wishlist list and its Room cache via replaceAll
    private suspend fun refreshWishlist() {
        // Cancelled rows are left out of both the list and the row map.
        val rows = Repository.listWishlist().filter { it.status != "cancelled" }

        wishlistRowsById.clear()
        rows.forEach { wishlistRowsById[it.id] = it }

        // Priority is shown with its first letter upper-cased, with an empty value kept empty; a
        // null target date becomes an empty string and only status saved counts as active.
        val items = rows.map {
            WishlistItem(
                id = it.id,
                title = it.title,
                cost = it.estimatedCost,
                priority = if (it.priority.isNotEmpty()) it.priority.replaceFirstChar { c -> c.uppercase() } else it.priority,
                target = it.targetDate ?: "",
                active = (it.status == "saved"),
                imagePath = it.imagePath
            )
        }

        wishlist.clear()
        wishlist.addAll(items)
        db.wishlistCacheDao().replaceAll(items.map { it.toCache() })
    }

    // The id is generated here so a queued create refers to the same row as the
    // local item. The priority is sent to the server in lowercase.
    fun addWishlist(title: String, cost: Double, priority: String, imageUri: Uri? = null) {
        viewModelScope.launch {
            // The local item keeps the priority as passed, with no target date, and starts active.
            val id = UUID.randomUUID().toString()
            val imagePath = uploadAttachment("wishlist_images", imageUri)
            val item = WishlistItem(id, title, cost, priority, "", true, imagePath)
            wishlist.add(item)
            db.wishlistCacheDao().insertAll(listOf(item.toCache()))

            // The server gets the lowercase form, both on the direct call and in the queued op.
            val wishlistPriorityDb = priority.lowercase()

            try {
                val row = Repository.insertWishlistItem(id, title, cost, wishlistPriorityDb, imagePath = imagePath)
                wishlistRowsById[id] = row
                // Same rule as in addLoan: a failed image upload's message is kept.
                if (imageUri == null || imagePath != null) lastMessage = s.msg.wishlistAdded
            } catch (e: Exception) {
                enqueue(OpType.ADD_WISHLIST, Json.encodeToString(
                    AddWishlistOp.serializer(),
                    AddWishlistOp(id, title, cost, wishlistPriorityDb, imagePath)
                ))
                lastMessage = s.msg.savedOffline
            }
        }
    }

    fun deleteWishlist(id: String) {
        viewModelScope.launch {
            wishlist.removeAll { it.id == id }
            wishlistRowsById.remove(id)
            // The cache is rewritten from the remaining list.
            db.wishlistCacheDao().replaceAll(wishlist.map { it.toCache() })
            try {
                Repository.deleteWishlistItem(id)
                lastMessage = s.msg.itemRemoved
            } catch (_: Exception) {
                // Server delete failed: queue it for a later sync.
                enqueue(OpType.DELETE_WISHLIST, Json.encodeToString(DeleteByIdOp.serializer(), DeleteByIdOp(id)))
                lastMessage = s.msg.removedOffline
            }
        }
    }

    fun purchaseWishlistItem(id: String, amount: Double, categoryId: String?, date: String) {
        // Server-only: a failure is reported and not queued.
        viewModelScope.launch {
            try {
                // An id not in the map leads to a full wishlist fetch, which here is not filtered
                // by status.
                val row = wishlistRowsById[id] ?: Repository.listWishlist().first { it.id == id }
                Repository.purchaseWishlistItem(row, amount, categoryId, date)
                // Wishlist, transactions and budgets are all reloaded, since the purchase changes
                // each of them.
                refreshWishlist()
                refreshTransactions()
                refreshBudgets()
                lastMessage = s.msg.purchased
            } catch (e: Exception) {
                lastMessage = friendlyError(e, s.msg.purchaseFailed)
            }
        }
    }

    /**
     * Accounts and plans are both fetched before any list changes, so a failure of either leaves
     * all three savings lists and the cache as they were.
     */
    private suspend fun refreshSavings() {
        val accountRows = Repository.listSavingsAccounts()
        val planRows = Repository.listSavingsPlans()
        val accounts = accountRows.map { SavingsAccountItem(it.id, it.name, it.currency) }
        val plans = planRows.map {
            SavingsPlanItem(it.id, it.savingsAccountId, it.type, it.amount, it.nextDueDate, it.status)
        }
        // Entries come nested in each plan row; a null nested list counts as none, and each entry
        // is tagged with its plan's id.
        val entries = planRows.flatMap { plan ->
            (plan.savingsEntries ?: emptyList()).map {
                SavingsEntryItem(it.id, plan.id, it.amount, it.date, it.proofPath)
            }
        }
        savingsAccounts.clear(); savingsAccounts.addAll(accounts)
        savingsPlans.clear(); savingsPlans.addAll(plans)
        savingsEntries.clear(); savingsEntries.addAll(entries)

        // The three cache tables are written after the lists, each replaced wholesale.
        db.savingsAccountCacheDao().replaceAll(accounts.map { it.toCache() })
        db.savingsPlanCacheDao().replaceAll(plans.map { it.toCache() })
        db.savingsEntryCacheDao().replaceAll(entries.map { it.toCache() })
    }

    /**
     * Sums the entries of every plan under the account, for example plans with entries of 100 and
     * 50, plus 25, give 175; an account with no plans gives 0, and currencies are not converted.
     */
    fun savingsBalance(accountId: String): Double = savingsPlans
        .filter { it.accountId == accountId }
        .sumOf { plan -> savingsEntries.filter { it.planId == plan.id }.sumOf { it.amount } }

    fun addSavingsAccount(name: String, currency: String) {
        viewModelScope.launch { commitSavingsAccount(name, currency) }
    }

    fun deleteSavingsAccount(id: String) {
        viewModelScope.launch {
            // Plan ids are gathered before the plans are removed, since they are the only link
            // from the account to its entries.
            val planIds = savingsPlans.filter { it.accountId == id }.map { it.id }.toSet()
            savingsAccounts.removeAll { it.id == id }
            savingsPlans.removeAll { it.accountId == id }
            savingsEntries.removeAll { it.planId in planIds }
            // All three cache tables are rewritten so the cache shows no orphaned plans or
            // entries.
            db.savingsAccountCacheDao().replaceAll(savingsAccounts.map { it.toCache() })
            db.savingsPlanCacheDao().replaceAll(savingsPlans.map { it.toCache() })
            db.savingsEntryCacheDao().replaceAll(savingsEntries.map { it.toCache() })
            // On failure the deletion is queued for a later sync
            try {
                Repository.deleteSavingsAccount(id)
                lastMessage = s.msg.accountRemoved
            } catch (e: Exception) {
                enqueue(OpType.DELETE_SAVINGS_ACCOUNT, Json.encodeToString(DeleteByIdOp(id)))
                lastMessage = s.msg.removedOffline
            }
        }
    }

    fun addSavingsPlan(accountId: String, type: String, amount: Double, nextDueDate: String?) {
        // The work lives in addSavingsPlanWork.
        viewModelScope.launch { addSavingsPlanWork(accountId, type, amount, nextDueDate) }
    }

    fun deleteSavingsPlan(id: String) {
        viewModelScope.launch {
            // Entries of the plan are removed with it, and both cache tables are rewritten.
            savingsPlans.removeAll { it.id == id }
            savingsEntries.removeAll { it.planId == id }
            db.savingsPlanCacheDao().replaceAll(savingsPlans.map { it.toCache() })
            db.savingsEntryCacheDao().replaceAll(savingsEntries.map { it.toCache() })
            // On failure the deletion is queued for a later sync
            try {
                Repository.deleteSavingsPlan(id)
                lastMessage = s.msg.planRemoved
            } catch (e: Exception) {
                enqueue(OpType.DELETE_SAVINGS_PLAN, Json.encodeToString(DeleteByIdOp(id)))
                lastMessage = s.msg.removedOffline
            }
        }
    }

    // The unified upcoming-payment schedule: recurring expenses, unsettled loan debts,
    // and active monthly save-ups, soonest first.
    fun scheduleItems(withinDays: Int = 14): List<ScheduleItem> {
        // Computed on demand from the current lists, so it reflects whatever refresh or cache load
        // ran last.
        val today = LocalDate.now()
        // An unparseable due date counts as today.
        fun days(due: String): Int = ChronoUnit.DAYS.between(
            today,
            runCatching { LocalDate.parse(due.take(10)) }.getOrDefault(today)
        ).toInt()

        val items = mutableListOf<ScheduleItem>()
        recurringExpenses.forEach {
            // Recurring items reuse the day count stored at refresh time rather than recomputing
            // it against today.
            items += ScheduleItem("recurring_expense", it.id, it.title, it.amount, it.due, it.days)
        }
        // Only money borrowed and not settled appears, showing the remaining amount; money lent
        // out never does.
        loans.filter { !it.given && !it.settled }.forEach {
            items += ScheduleItem("loan_payment", it.id, s.overview.payTo(it.person), it.remaining, it.due, days(it.due))
        }
        savingsPlans.filter { it.type == "monthly" && it.status == "active" && it.nextDueDate != null }.forEach {
            // The filter above removes plans without a due date.
            val day = it.nextDueDate!!
            // The label uses the account's name, or the general savings label when the account is
            // not loaded.
            items += ScheduleItem("savings_entry", it.id, s.overview.saveTo(savingsAccounts.firstOrNull { a -> a.id == it.accountId }?.name ?: s.nav.savings), it.amount, day, days(day))
        }
        // Overdue items have negative days and always pass the filter: with withinDays 14, items
        // at -2, 5 and 20 days yield -2 then 5.
        return items.filter { it.days <= withinDays }.sortedBy { it.days }
    }

    // Logs one contribution toward a savings plan (monthly due or a one-time save),
    // uploads the proof, writes the entry, and advances or completes the plan.
    // If the server call fails, the operation is queued and saved offline.
    fun logContribution(planId: String, amount: Double, date: String, proofUri: Uri?) {
        viewModelScope.launch {
            // An unknown plan ends here, before any upload.
            val plan = savingsPlans.firstOrNull { it.id == planId } ?: return@launch
            val account = savingsAccounts.firstOrNull { it.id == plan.accountId }
            // A plan whose account is not loaded falls back to BDT as the currency.
            val currency = account?.currency ?: "BDT"
            val entryId = UUID.randomUUID().toString()
            // A failed upload leaves proof null and the entry is still saved.
            val proof = uploadAttachment("receipts", proofUri)
            val entry = SavingsEntryItem(entryId, planId, amount, date, proof)
            savingsEntries.add(entry)
            db.savingsEntryCacheDao().insertAll(listOf(entry.toCache()))

            // Advance the schedule locally: a one-time save completes, a monthly due rolls forward.
            val index = savingsPlans.indexOfFirst { it.id == planId }
            // A one-time plan is marked completed and loses its due date.
            if (plan.type == "one_time") {
                if (index >= 0) { savingsPlans[index] = savingsPlans[index].copy(nextDueDate = null, status = "completed"); db.savingsPlanCacheDao().insertAll(listOf(savingsPlans[index].toCache())) }
            } else if (plan.type == "monthly" && plan.nextDueDate != null && index >= 0) {
                // A monthly plan moves its due date forward one month; plusMonths clamps to the
                // month's last day, so a due day of 31 lands on 30 in a 30-day month.
                val next = LocalDate.parse(plan.nextDueDate.take(10)).plusMonths(1).toString()
                savingsPlans[index] = savingsPlans[index].copy(nextDueDate = next)
                db.savingsPlanCacheDao().insertAll(listOf(savingsPlans[index].toCache()))
            }
            try {
                // The pre-advance due date from plan is sent, not the one just written locally.
                Repository.addSavingsEntry(entryId, planId, plan.type, plan.nextDueDate, amount, date, proof, currency)
                // Same rule as in addLoan: a failed upload's message is kept.
                if (proofUri == null || proof != null) lastMessage = s.msg.contributionLogged
            } catch (_: Exception) {
                enqueue(OpType.LOG_CONTRIBUTION, Json.encodeToString(LogContributionOp.serializer(),
                    LogContributionOp(entryId, planId, plan.type, plan.nextDueDate, amount, date, proof, currency)))
                lastMessage = s.msg.savedOffline
            }
        }
    }

}
