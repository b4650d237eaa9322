package com.symedex.app.data.remote

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.storage.storage
import java.time.LocalDate
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object Repository {
    /**
     * The getter re-reads SupabaseModule.client on every access instead of caching it.
     */
    private val db get() = SupabaseModule.client.postgrest

    /**
     * This throws IllegalStateException("Not signed in") when there is no current user.
     */
    fun requireUserId(): String =
        SupabaseModule.client.auth.currentUserOrNull()?.id
            ?: error("Not signed in")

    // --- Storage ---
    // The server mints a one-time signed-upload token; the client then sends the bytes to that
    // signed URL with the given Content-Type.
    suspend fun uploadFile(bucket: String, bytes: ByteArray, contentType: String): String {
        // The path and token used below come only from this call. If it fails, nothing is uploaded
        // and nothing is confirmed.
        val signedUpload = PromotionsApi.signUpload(bucket, bytes.size.toLong(), contentType)
        try {
            SupabaseModule.client.storage.from(bucket).uploadToSignedUrl(
                path = signedUpload.path,
                token = signedUpload.token,
                data = bytes,
            ) {
                // ContentType.parse throws on a malformed string. That happens inside the try, so
                // the confirm-then-rethrow path still runs.
                this.contentType = io.ktor.http.ContentType.parse(contentType)
            }
        } catch (e: Throwable) {
            // Upload failed — still notify the server (best-effort), then rethrow.
            runCatching { PromotionsApi.confirmUpload(bucket, signedUpload.path) }
            throw e
        }
        // Confirm the upload with the server. Best-effort: a failed confirm never fails the upload.
        runCatching { PromotionsApi.confirmUpload(bucket, signedUpload.path) }
        // This returns the storage path, not a URL. Reading the file back goes through signedUrl.
        return signedUpload.path
    }

    /**
     * The returned URL expires after one hour, so it should not be held longer than that.
     */
    suspend fun signedUrl(bucket: String, path: String): String =
        SupabaseModule.client.storage.from(bucket).createSignedUrl(path, 1.toDuration(DurationUnit.HOURS))

    // --- Categories ---
    suspend fun listCategories(): List<CategoryRow> =
        db.from("categories").select().decodeList()

    suspend fun ensureCategory(name: String, type: String): CategoryRow {
        val uid = requireUserId()
        // The match is exact on user, name and type. Any existing row wins over creating a new
        // one.
        val existing = db.from("categories").select {
            filter { eq("user_id", uid); eq("name", name); eq("type", type) }
        }.decodeList<CategoryRow>().firstOrNull()
        return existing ?: insertCategory(name = name, type = type)
    }

    // Single-row upsert keyed on the client-generated id.
    suspend fun insertCategory(
        id: String = java.util.UUID.randomUUID().toString(),
        name: String,
        type: String,
        color: String? = null,
    ): CategoryRow {
        // requireUserId throws before any network call when no user is signed in.
        val row = CategoryInsert(id, requireUserId(), name, type, color)
        // The upsert is keyed on id, so a retry with the same id overwrites the row instead of
        // adding a second one.
        return db.from("categories").upsert(listOf(row)) {
            select()
        }.decodeList<CategoryRow>().first()
    }

    /**
     * first() throws NoSuchElementException when no row matched the id.
     */
    suspend fun updateCategory(id: String, name: String, color: String?): CategoryRow =
        db.from("categories").update(CategoryUpdate(name, color)) {
            select()
            filter { eq("id", id) }
        }.decodeList<CategoryRow>().first()

    suspend fun deleteCategory(id: String) {
        db.from("categories").delete { filter { eq("id", id) } }
    }

    // --- Transactions ---
    suspend fun listTransactions(): List<TransactionRow> =
        db.from("transactions").select(Columns.raw("*, categories(id, name)")) {
            // Rows are ordered by insertion time, newest first, not by the transaction's date.
            order("created_at", Order.DESCENDING)
        }.decodeList()

    suspend fun insertTransaction(
        id: String = java.util.UUID.randomUUID().toString(),
        categoryId: String,
        type: String,
        amount: Double,
        note: String,
        date: String,
        currency: String = "BDT",
        proofPath: String? = null,
        sourceType: String? = null,
        sourceId: String? = null,
    ): TransactionRow {
        val row = TransactionInsert(
            id = id,
            userId = requireUserId(),
            categoryId = categoryId,
            type = type,
            amount = amount,
            currency = currency,
            note = note.ifBlank { null },
            proofPath = proofPath,
            date = date,
            sourceType = sourceType,
            sourceId = sourceId,
        )
        return db.from("transactions").upsert(listOf(row)) {
            select(Columns.raw("*, categories(id, name)"))
        }.decodeList<TransactionRow>().first()
    }

    /**
     * Corrects a past income/expense entry's amount by inserting a *balancing* transaction rather than
     * editing the original. A larger corrected amount adds the difference with the original's type; a
     * smaller one adds it with the opposite type. The balancing row is tagged `source_type = "reversal"`
     * / `source_id = original.id`.
     *
     * Entries that are neither income nor expense (loan entries) are rejected.
     */
    suspend fun adjustTransaction(
        original: TransactionRow,
        correctedAmount: Double,
        date: String,
    ): TransactionRow {
        require(original.type == "income" || original.type == "expense") {
            "Loan entries can't be adjusted — they're kept in sync with the loan"
        }
        // Corrections are a signed difference, so the original row is never edited. Example: an
        // expense of 500 corrected to 350 gives a delta of -150, recorded as a 150 income; an
        // income of 200 corrected to 260 gives +60, recorded as a 60 income.
        val delta = correctedAmount - original.amount
        // This is an exact Double comparison, so an unchanged amount throws
        // IllegalArgumentException before anything is written.
        require(delta != 0.0) { "No change — corrected amount matches the original" }
        // A positive delta keeps the original's type, and a negative one flips income and expense.
        // The stored amount is always the absolute value.
        val adjustType = if (delta > 0) original.type else if (original.type == "income") "expense" else "income"
        // The note uses the first ten characters of the original date, which is the date part of
        // an ISO timestamp. Its "transaction" fallback applies because blank notes are stored as
        // null.
        return insertTransaction(
            categoryId = original.categoryId,
            type = adjustType,
            amount = kotlin.math.abs(delta),
            note = "Adjustment for \"${original.note ?: "transaction"}\" on ${original.date.take(10)}",
            date = date,
            currency = original.currency,
            sourceType = "reversal",
            sourceId = original.id,
        )
    }

    // --- Budgets ---
    // Rolls budgets forward server-side first. Best-effort: a roll failure doesn't block showing
    // whatever budgets already exist.
    suspend fun listBudgets(): List<BudgetRow> {
        // This is the first day of the current month in the device's default time zone, formatted
        // yyyy-MM-dd.
        val monthStart = LocalDate.now().withDayOfMonth(1).toString()
        // runCatching swallows any RPC failure, so the select below still runs.
        runCatching { db.rpc("roll_forward_budgets", RollForwardBudgetsParams(monthStart)) }
        return db.from("budgets").select(Columns.raw("*, categories(id, name)")) {
            order("start_date", Order.DESCENDING)
        }.decodeList()
    }

    suspend fun spentForBudget(budget: BudgetRow): Double {
        val rows = db.from("transactions").select(Columns.raw("amount")) {
            filter {
                // This filters by the budget's own userId, not by the signed-in user.
                eq("user_id", budget.userId)
                eq("category_id", budget.categoryId)
                eq("type", "expense")
                // Both bounds go in one and-group: the client sends only the first filter given
                // for a column, so a second plain filter on date would be dropped.
                and {
                gte("date", budget.startDate)
                // End date is inclusive: match anything before the day after it, so entries with a
                // time component on the end date still count.
                val dayAfterEnd = LocalDate.parse(budget.endDate.take(10)).plusDays(1).toString()
                lt("date", dayAfterEnd)
                }
            }
        }.decodeList<AmountOnly>()
        // Amounts are summed on the client. With no matching rows the result is 0.0.
        return rows.sumOf { it.amount }
    }

    // Single-row upsert keyed on the client-generated id.
    suspend fun insertBudget(
        id: String = java.util.UUID.randomUUID().toString(),
        categoryId: String,
        targetAmount: Double,
        startDate: String,
        endDate: String,
        repeatMonthly: Boolean = true,
        currency: String = "BDT",
    ): BudgetRow {
        val row = BudgetInsert(
            id = id,
            userId = requireUserId(),
            categoryId = categoryId,
            targetAmount = targetAmount,
            currency = currency,
            startDate = startDate,
            endDate = endDate,
            repeatMonthly = repeatMonthly,
        )
        return db.from("budgets").upsert(listOf(row)) {
            select(Columns.raw("*, categories(id, name)"))
        }.decodeList<BudgetRow>().first()
    }

    /**
     * Edits a budget through the `update_budget_atomic` RPC for the month starting at [monthStart];
     * [applyToFuture] is passed on to the server.
     */
    suspend fun updateBudget(
        id: String,
        categoryId: String,
        targetAmount: Double,
        monthStart: String,
        repeatMonthly: Boolean,
        applyToFuture: Boolean,
    ) {
        // No result is decoded, so callers must re-list budgets to see the change.
        db.rpc(
            "update_budget_atomic",
            UpdateBudgetParams(
                budgetId = id,
                targetAmount = targetAmount,
                categoryId = categoryId,
                month = monthStart,
                repeatMonthly = repeatMonthly,
                applyToFuture = applyToFuture,
            ),
        )
    }

    /** Deletes a budget through the `delete_budget_atomic` RPC. */
    suspend fun deleteBudget(id: String) {
        db.rpc("delete_budget_atomic", BudgetIdParams(id))
    }

    // --- Recurring expenses (subscriptions/bills) ---
    suspend fun listRecurringExpenses(): List<RecurringExpenseRow> =
        db.from("recurring_expenses").select(Columns.raw("*, categories(id, name)")) {
            // The soonest due date comes first.
            order("next_due_date", Order.ASCENDING)
        }.decodeList()

    suspend fun insertRecurringExpense(
        id: String = java.util.UUID.randomUUID().toString(),
        categoryId: String?,
        title: String,
        amount: Double,
        billingCycle: String,
        nextDueDate: String,
        currency: String = "BDT",
    ): RecurringExpenseRow {
        val row = RecurringExpenseInsert(
            id = id,
            userId = requireUserId(),
            categoryId = categoryId,
            title = title,
            amount = amount,
            currency = currency,
            billingCycle = billingCycle,
            nextDueDate = nextDueDate,
        )
        return db.from("recurring_expenses").upsert(listOf(row)) {
            select(Columns.raw("*, categories(id, name)"))
        }.decodeList<RecurringExpenseRow>().first()
    }

    /**
     * Atomic (server-side RPC): records a payment of [amount] on [date] for [item] — [amount] is what
     * the user actually paid this time and may differ from the row's stored amount. Returns the updated
     * recurring expense.
     */
    suspend fun approveRecurringExpense(item: RecurringExpenseRow, amount: Double, date: String): RecurringExpenseRow {
        val result = db.rpc(
            "approve_recurring_expense_atomic",
            ApproveRecurringExpenseParams(
                recurringExpenseId = item.id,
                amount = amount,
                date = date,
            ),
        ).decodeAs<ApproveRecurringExpenseResult>()
        // Only the recurring-expense part of the RPC result is returned.
        return result.recurringExpense
    }

    /** Skips a recurring expense through the server-side RPC and returns the updated row. */
    suspend fun skipRecurringExpense(id: String): RecurringExpenseRow {
        val result = db.rpc(
            "skip_recurring_expense_atomic",
            SkipRecurringExpenseParams(recurringExpenseId = id),
        ).decodeAs<SkipRecurringExpenseResult>()
        return result.recurringExpense
    }

    /**
     * Transactions generated from a recurring expense that were created at or after [sinceIso],
     * newest first.
     */
    suspend fun listRecurringApprovalsSince(sinceIso: String): List<TransactionRow> =
        db.from("transactions")
            .select(Columns.raw("*, categories(id, name)")) {
                filter {
                    // Only rows generated from a recurring expense are returned.
                    eq("source_type", "recurring_expense")
                    // This compares against insertion time, not the payment date.
                    gte("created_at", sinceIso)
                }
                order("created_at", Order.DESCENDING)
            }.decodeList()

    /** Moves a recurring expense's next due date to [newDate]. */
    suspend fun rescheduleRecurringExpense(id: String, newDate: String): RecurringExpenseRow =
        db.from("recurring_expenses").update(RecurringExpenseDueUpdate(newDate)) {
            select(Columns.raw("*, categories(id, name)"))
            filter { eq("id", id) }
        }.decodeList<RecurringExpenseRow>().first()

    suspend fun deleteRecurringExpense(id: String) {
        db.from("recurring_expenses").delete { filter { eq("id", id) } }
    }

    // --- Loans ---
    suspend fun listLoans(): List<LoanRow> =
        db.from("loans").select {
            // The soonest scheduled loan comes first.
            order("scheduled_date", Order.ASCENDING)
        }.decodeList()

    /**
     * first() throws NoSuchElementException when the id matches no visible row.
     */
    suspend fun getLoan(id: String): LoanRow =
        db.from("loans").select {
            filter { eq("id", id) }
        }.decodeList<LoanRow>().first()

    /**
     * Creates a loan as one unit via the `create_loan_atomic` RPC; [funding] and
     * [purchaseCategoryId] are passed on to the server.
     */
    suspend fun createLoan(
        id: String,
        personName: String,
        given: Boolean,
        amount: Double,
        scheduledDate: String,
        funding: String,
        purchaseCategoryId: String?,
        date: String,
        proofPath: String? = null,
    ): LoanRow {
        val result = db.rpc(
            "create_loan_atomic",
            CreateLoanParams(
                id = id,
                type = if (given) "given" else "taken",
                personName = personName,
                amount = amount,
                scheduledDate = scheduledDate,
                funding = funding,
                purchaseCategoryId = purchaseCategoryId,
                date = date,
                proofPath = proofPath,
            ),
        ).decodeAs<CreateLoanResult>()
        return result.loan
    }

    // Single-row upsert keyed on the client-generated id.
    suspend fun insertLoan(
        id: String = java.util.UUID.randomUUID().toString(),
        personName: String,
        given: Boolean,
        amount: Double,
        scheduledDate: String,
        currency: String = "BDT",
        proofPath: String? = null,
    ): LoanRow {
        val row = LoanInsert(
            id = id,
            userId = requireUserId(),
            personName = personName,
            type = if (given) "given" else "taken",
            totalAmount = amount,
            remainingAmount = amount,
            currency = currency,
            scheduledDate = scheduledDate,
            proofPath = proofPath,
        )
        return db.from("loans").upsert(listOf(row)) {
            select()
        }.decodeList<LoanRow>().first()
    }

    /** Records a loan payment through the `record_loan_payment_atomic` RPC. */
    suspend fun recordLoanPayment(
        loan: LoanRow,
        amount: Double,
        proofPath: String? = null,
        date: String = LocalDate.now().toString(),
    ): LoanRow {
        // When date is omitted, the default is the device's current local date, evaluated on each
        // call.
        val result = db.rpc(
            "record_loan_payment_atomic",
            RecordLoanPaymentParams(
                loanId = loan.id,
                amount = amount,
                date = date,
                proofPath = proofPath,
            ),
        ).decodeAs<RecordLoanPaymentResult>()
        return result.loan
    }

    /** Moves a loan's scheduled date to [newDate]. */
    suspend fun rescheduleLoan(id: String, newDate: String): LoanRow =
        db.from("loans").update(LoanScheduleUpdate(newDate)) {
            select()
            filter { eq("id", id) }
        }.decodeList<LoanRow>().first()

    /** Closes a loan with nothing remaining. */
    suspend fun voidLoan(id: String): LoanRow =
        db.from("loans").update(LoanUpdate(remainingAmount = 0.0, status = "settled")) {
            select()
            filter { eq("id", id) }
        }.decodeList<LoanRow>().first()

    suspend fun deleteLoan(id: String) {
        db.from("loans").delete { filter { eq("id", id) } }
    }

    /** Logs a reminder request in loan_reminders_log. */
    suspend fun sendLoanReminder(loan: LoanRow) {
        // This throws IllegalStateException before any insert when the loan has no email. The
        // insert only writes a log row.
        val email = loan.personEmail ?: error("No email on file for ${loan.personName}")
        db.from("loan_reminders_log").insert(
            listOf(LoanReminderInsert(loanId = loan.id, personEmail = email))
        )
    }

    // --- Wishlist ---
    suspend fun listWishlist(): List<WishlistRow> =
        db.from("wishlist_items").select {
            order("created_at", Order.DESCENDING)
        }.decodeList()

    // Single-row upsert keyed on the client-generated id.
    suspend fun insertWishlistItem(
        id: String = java.util.UUID.randomUUID().toString(),
        title: String,
        estimatedCost: Double,
        priority: String,
        currency: String = "BDT",
        imagePath: String? = null,
    ): WishlistRow {
        val row = WishlistInsert(
            id = id,
            userId = requireUserId(),
            title = title,
            estimatedCost = estimatedCost,
            currency = currency,
            priority = priority,
            imagePath = imagePath,
        )
        return db.from("wishlist_items").upsert(listOf(row)) {
            select()
        }.decodeList<WishlistRow>().first()
    }

    /**
     * Creates an expense txn with the *actual paid* amount, linked back to this item, then marks the
     * item purchased.
     */
    suspend fun purchaseWishlistItem(
        item: WishlistRow,
        amount: Double,
        categoryId: String?,
        date: String,
    ): WishlistRow {
        // Category precedence is the explicit argument, then the item's own category, then an
        // expense category named "Wishlist", which is created if absent.
        val catId = categoryId ?: item.categoryId
            ?: ensureCategory("Wishlist", "expense").id
        // These are two separate writes. If the status update below fails, the expense transaction
        // already exists and the item stays unpurchased.
        insertTransaction(
            categoryId = catId,
            type = "expense",
            amount = amount,
            note = item.title,
            date = date,
            currency = item.currency,
            sourceType = "wishlist_item",
            sourceId = item.id,
        )
        return db.from("wishlist_items").update(WishlistStatusUpdate("purchased")) {
            select()
            filter { eq("id", item.id) }
        }.decodeList<WishlistRow>().first()
    }

    suspend fun deleteWishlistItem(id: String) {
        db.from("wishlist_items").delete { filter { eq("id", id) } }
    }

    // --- Savings ---
    suspend fun listSavingsAccounts(): List<SavingsAccountRow> =
        db.from("savings_accounts").select {
            // Accounts are listed oldest first.
            order("created_at", Order.ASCENDING)
        }.decodeList()

    suspend fun insertSavingsAccount(
        id: String = java.util.UUID.randomUUID().toString(),
        name: String,
        currency: String = "BDT",
    ): SavingsAccountRow {
        val row = SavingsAccountInsert(id, requireUserId(), name, currency)
        return db.from("savings_accounts").upsert(listOf(row)) {
            select()
        }.decodeList<SavingsAccountRow>().first()
    }

    suspend fun deleteSavingsAccount(id: String) {
        db.from("savings_accounts").delete { filter { eq("id", id) } }
    }

    // Embeds every plan's entries and its account's currency in one round trip.
    suspend fun listSavingsPlans(): List<SavingsPlanRow> =
        db.from("savings_plans").select(Columns.raw("*, savings_entries(*), savings_accounts(currency)")) {
            order("created_at", Order.DESCENDING)
        }.decodeList()

    suspend fun insertSavingsPlan(
        id: String = java.util.UUID.randomUUID().toString(),
        savingsAccountId: String,
        type: String,
        amount: Double,
        nextDueDate: String?,
        notes: String? = null,
    ): SavingsPlanRow {
        val row = SavingsPlanInsert(
            id = id,
            userId = requireUserId(),
            savingsAccountId = savingsAccountId,
            type = type,
            amount = amount,
            nextDueDate = nextDueDate,
            notes = notes,
        )
        return db.from("savings_plans").upsert(listOf(row)) {
            // The returned row embeds entries only, not the account currency that listSavingsPlans
            // adds.
            select(Columns.raw("*, savings_entries(*)"))
        }.decodeList<SavingsPlanRow>().first()
    }

    suspend fun deleteSavingsPlan(id: String) {
        db.from("savings_plans").delete { filter { eq("id", id) } }
    }

    /**
     * Records a contribution to a savings plan atomically (server-side RPC) and returns the new entry
     * built from the ids the server hands back.
     */
    suspend fun addSavingsEntry(
        id: String = java.util.UUID.randomUUID().toString(),
        planId: String,
        planType: String,
        planNextDueDate: String?,
        amount: Double,
        date: String,
        proofPath: String?,
        currency: String = "BDT",
    ): SavingsEntryRow {
        val result = db.rpc(
            "record_savings_entry_atomic",
            RecordSavingsEntryParams(
                planId = planId,
                amount = amount,
                date = date,
                proofPath = proofPath,
            ),
        ).decodeAs<RecordSavingsEntryResult>()
        // The row is built locally. amount, date and proofPath echo the arguments, and only the
        // two ids come from the server.
        return SavingsEntryRow(
            id = result.savingsEntryId,
            savingsPlanId = planId,
            transactionId = result.transactionId,
            amount = amount,
            date = date,
            proofPath = proofPath,
        )
    }

    // Device token for push; does nothing when no user is signed in.
    suspend fun registerPushToken(fcmToken: String, deviceName: String) {
        val uid = SupabaseModule.client.auth.currentUserOrNull()?.id ?: return
        // Single-row upsert with fcm_token as the conflict target, so re-registering a token
        // overwrites its row.
        db.from("user_push_tokens").upsert(
            PushTokenUpsert(uid, fcmToken, deviceName),
        ) { onConflict = "fcm_token" }
    }
}

// Advances an ISO date by the cycle's month count; any other cycle uses the custom interval (default 1).
private fun advanceDueDate(dateStr: String, cycle: String, customIntervalMonths: Int? = null): String {
    val months = when (cycle) {
        "monthly" -> 1L
        "quarterly" -> 3L
        "semi_annually" -> 6L
        "yearly" -> 12L
        else -> customIntervalMonths?.toLong() ?: 1L
    }
    // Keeps only the yyyy-MM-dd part so timestamps parse; a 31st plus one month lands on
    // February's last day.
    return LocalDate.parse(dateStr.take(10)).plusMonths(months).toString()
}
