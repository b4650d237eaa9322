package com.symedex.app.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.remote.Repository
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AppStore(application: Application) : AndroidViewModel(application) {
    private val recurringExpenses = mutableStateListOf<RecurringExpenseItem>()
    private val loans = mutableStateListOf<LoanItem>()
    val savingsAccounts = mutableStateListOf<SavingsAccountItem>()
    val savingsPlans = mutableStateListOf<SavingsPlanItem>()
    private val db: AppDatabase = AppDatabase.get(application)

    // The unified upcoming-payment schedule: recurring expenses, unsettled loan debts,
    // and active monthly save-ups, soonest first.
    fun scheduleItems(withinDays: Int = 14): List<ScheduleItem> {
        val today = LocalDate.now()
        // An unparseable due date counts as today.
        fun days(due: String): Int = ChronoUnit.DAYS.between(
            today,
            runCatching { LocalDate.parse(due.take(10)) }.getOrDefault(today)
        ).toInt()

        val items = mutableListOf<ScheduleItem>()
        recurringExpenses.forEach {
            // Uses the item's own days value, not days(due).
            items += ScheduleItem("recurring_expense", it.id, it.title, it.amount, it.due, it.days)
        }
        loans.filter { !it.given && !it.settled }.forEach {
            items += ScheduleItem("loan_payment", it.id, s.overview.payTo(it.person), it.remaining, it.due, days(it.due))
        }
        savingsPlans.filter { it.type == "monthly" && it.status == "active" && it.nextDueDate != null }.forEach {
            // Safe, because the filter above excludes null due dates.
            val day = it.nextDueDate!!
            items += ScheduleItem("savings_entry", it.id, s.overview.saveTo(savingsAccounts.firstOrNull { a -> a.id == it.accountId }?.name ?: s.nav.savings), it.amount, day, days(day))
        }
        // Overdue items have negative days and always pass the filter, so they sort ahead of
        // upcoming ones.
        return items.filter { it.days <= withinDays }.sortedBy { it.days }
    }

    // Logs one contribution toward a savings plan (monthly due or a one-time save),
    // uploads the proof, writes the entry, and advances or completes the plan.
    // If the server call fails, the operation is queued and saved offline.
    fun logContribution(planId: String, amount: Double, date: String, proofUri: Uri?) {
        viewModelScope.launch {
            val plan = savingsPlans.firstOrNull { it.id == planId } ?: return@launch
            val account = savingsAccounts.firstOrNull { it.id == plan.accountId }
            val currency = account?.currency ?: "BDT"
            val entryId = UUID.randomUUID().toString()
            val proof = uploadAttachment("receipts", proofUri)
            val entry = SavingsEntryItem(entryId, planId, amount, date, proof)
            savingsEntries.add(entry)
            // Cached before the server call, so the entry survives a failed upload.
            db.savingsEntryCacheDao().insertAll(listOf(entry.toCache()))

            // Advance the schedule locally: a one-time save completes, a monthly due rolls forward.
            val index = savingsPlans.indexOfFirst { it.id == planId }
            if (plan.type == "one_time") {
                if (index >= 0) { savingsPlans[index] = savingsPlans[index].copy(nextDueDate = null, status = "completed"); db.savingsPlanCacheDao().insertAll(listOf(savingsPlans[index].toCache())) }
            } else if (plan.type == "monthly" && plan.nextDueDate != null && index >= 0) {
                // plusMonths clamps to month end: 2024-01-31 becomes 2024-02-29, and the next roll
                // gives 2024-03-29, so the day can drift earlier.
                val next = LocalDate.parse(plan.nextDueDate!!.take(10)).plusMonths(1).toString()
                savingsPlans[index] = savingsPlans[index].copy(nextDueDate = next)
                db.savingsPlanCacheDao().insertAll(listOf(savingsPlans[index].toCache()))
            }
            try {
                // plan is the snapshot taken before the local advance, so the server receives the
                // due date that was paid, not the rolled-forward one.
                Repository.addSavingsEntry(entryId, planId, plan.type, plan.nextDueDate, amount, date, proof, currency)
                setLastMessage(s.msg.contributionLogged)
            } catch (_: Exception) {
                // The queued op reuses entryId and the pre-advance due date, so a replay describes
                // the same entry the local cache already holds.
                enqueue("log_contribution", Json.encodeToString(LogContributionOp.serializer(),
                    LogContributionOp(entryId, planId, plan.type, plan.nextDueDate, amount, date, proof, currency)))
                setLastMessage(s.msg.savedOffline)
            }
        }
    }

}
