package com.symedex.app.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.symedex.app.data.local.AppDatabase
import com.symedex.app.data.remote.LoanRow
import com.symedex.app.data.remote.Repository
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AppStore(
    app: Application,
    internal val db: AppDatabase,
) : AndroidViewModel(app) {
    /**
     * Server rows by loan id, kept so recordPayment can send a payment without fetching the loan
     * again.
     */
    internal val loanRowsById = mutableMapOf<String, LoanRow>()

    val loans = mutableStateListOf<LoanItem>()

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
            // The id is made on the device so the list item, the cache entry and the server or
            // queued call all share it.
            val id = UUID.randomUUID().toString()
            val proofPath = uploadAttachment("receipts", proofUri)
            val item = LoanItem(
                id = id,
                personName = person,
                isGiven = given,
                amount = amount,
                remaining = amount,
                scheduledDate = due,
                settled = false,
                proofPath = proofPath,
                funding = funding,
            )
            // The loan is shown and cached before the server call, so it stays visible even when
            // that call fails and is queued.
            loans.add(item)
            db.loanCacheDao().insertAll(listOf(item.toCache()))
            try {
                val row = Repository.createLoan(
                    id = id,
                    personName = person,
                    isGiven = given,
                    amount = amount,
                    scheduledDate = due,
                    funding = funding,
                    purchaseCategoryId = purchaseCategoryId,
                    scheduleStartDate = date,
                    proofPath = proofPath,
                )
                // Keep the returned row for later payments on this loan.
                loanRowsById[id] = row
                refreshTransactions()
                lastMessage = s.msg.loanAdded
            } catch (e: Exception) {
                // Server call failed: queue the operation for a later sync.
                enqueue(
                    "add_loan",
                    Json.encodeToString(
                        AddLoanOp(
                            id = id,
                            personName = person,
                            isGiven = given,
                            amount = amount,
                            scheduledDate = due,
                            proofPath = proofPath,
                            funding = funding,
                            purchaseCategoryId = purchaseCategoryId,
                            scheduleStartDate = date,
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
            // An unknown id does nothing and shows no message.
            if (idx < 0) return@launch
            val proofPath = uploadAttachment("receipts", proofUri)
            val existing = loans[idx]
            // Remaining never drops below zero: with 50 left, a payment of 80 gives 0 and marks
            // the loan settled. The full amount is still sent to the server.
            val remaining = (existing.remaining - amount).coerceAtLeast(0.0)
            val updated = existing.copy(
                remaining = remaining,
                settled = remaining == 0.0,
            )
            loans[idx] = updated
            db.loanCacheDao().insertAll(listOf(loans[idx].toCache()))
            try {
                // Fall back to fetching the row when it is not in the map, for example after an
                // offline add.
                val row = loanRowsById[id] ?: Repository.getLoan(id)
                val updatedRow = Repository.recordLoanPayment(row, amount, proofPath)
                loanRowsById[id] = updatedRow
                lastMessage = s.msg.paymentRecorded
            } catch (e: Exception) {
                // Server call failed: queue the operation for a later sync.
                enqueue(
                    "record_payment",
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
            skipRecurringExpenseAction(id, this@AppStore)
        }
    }

    fun rescheduleRecurringExpense(id: String, newDate: String) {
        viewModelScope.launch {
            rescheduleRecurringExpenseAction(id, newDate, this@AppStore)
        }
    }

    internal suspend fun refreshLoans() {
        val rows = Repository.listLoans()
        // Clear first so loans gone from the server also leave the map.
        loanRowsById.clear()
        rows.forEach { loanRowsById[it.id] = it }
        val mapped = rows.map { row ->
            LoanItem(
                id = row.id,
                personName = row.personName,
                isGiven = row.type == "given",
                amount = row.totalAmount,
                remaining = row.remainingAmount,
                scheduledDate = row.scheduledDate.take(10),
                settled = row.status == "settled",
                proofPath = row.proofPath,
                funding = row.funding,
            )
        }
        loans.clear()
        loans.addAll(mapped)
        // Replace rather than insert, so the cache mirrors exactly the server list.
        db.loanCacheDao().replaceAll(mapped.map { it.toCache() })
    }
}
