package com.symedex.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.symedex.app.data.local.PendingOp
import com.symedex.app.data.remote.Repository
import java.time.LocalDate
import kotlinx.serialization.json.Json

class AppStore(application: Application) : AndroidViewModel(application) {

    // Replays one queued pending operation: decodes its stored payload and forwards it
    // to the matching repository call. Unknown operation types are ignored.
    private suspend fun replay(op: PendingOp) {
        // The default Json instance rejects keys the target class does not declare, so a payload
        // with extra fields throws. Nothing here catches decode errors; they propagate to the
        // caller.
        val json = Json
        when (op.type) {
            "add_transaction" -> {
                // The id comes from the payload rather than being generated here, so replay reuses
                // the id assigned when the op was queued.
                val p = json.decodeFromString<AddTransactionOp>(op.payloadJson)
                Repository.insertTransaction(
                    id = p.id, categoryId = p.categoryId, type = p.type,
                    amount = p.amount, note = p.note, date = p.date, proofPath = p.proofPath,
                )
            }
            "add_budget" -> {
                val p = json.decodeFromString<AddBudgetOp>(op.payloadJson)
                // The payload field is named target but maps to targetAmount.
                Repository.insertBudget(
                    id = p.id, categoryId = p.categoryId, targetAmount = p.target,
                    startDate = p.startDate, endDate = p.endDate, repeatMonthly = p.repeatMonthly,
                )
            }
            "update_category" -> {
                val p = json.decodeFromString<UpdateCategoryOp>(op.payloadJson)
                Repository.updateCategory(p.id, p.name, p.color)
            }
            "add_category" -> {
                val p = json.decodeFromString<AddCategoryOp>(op.payloadJson)
                Repository.insertCategory(p.id, p.name, p.type, p.color)
            }
            "delete_budget" ->
                Repository.deleteBudget(json.decodeFromString<DeleteByIdOp>(op.payloadJson).id)
            "delete_wishlist" ->
                Repository.deleteWishlistItem(json.decodeFromString<DeleteByIdOp>(op.payloadJson).id)
            "add_wishlist" -> {
                val p = json.decodeFromString<AddWishlistOp>(op.payloadJson)
                Repository.insertWishlistItem(p.id, p.title, p.cost, p.priority, imagePath = p.imagePath)
            }
            "add_recurring_expense" -> {
                val p = json.decodeFromString<AddRecurringExpenseOp>(op.payloadJson)
                Repository.insertRecurringExpense(
                    id = p.id, categoryId = p.categoryId, title = p.title,
                    amount = p.amount, billingCycle = p.billingCycle, nextDueDate = p.nextDueDate,
                )
            }
            "delete_recurring_expense" ->
                Repository.deleteRecurringExpense(
                    json.decodeFromString<DeleteByIdOp>(op.payloadJson).id,
                )
            "add_loan" -> {
                val p = json.decodeFromString<AddLoanOp>(op.payloadJson)
                // A null date falls back to the replay day in the device's default zone, not the
                // queue day. For example, an op queued on the 3rd and replayed on the 5th is dated
                // the 5th.
                Repository.createLoan(
                    id = p.id, person = p.person, given = p.given, amount = p.amount,
                    scheduled = p.scheduledDate, funding = p.funding,
                    categoryId = p.purchaseCategoryId, date = p.date ?: LocalDate.now().toString(),
                    proofPath = p.proofPath,
                )
            }
            "record_payment" -> {
                val p = json.decodeFromString<RecordPaymentOp>(op.payloadJson)
                // The loan is read at replay time, so the payment applies to its current state. An
                // add_loan for the same id must replay first.
                Repository.recordLoanPayment(Repository.getLoan(p.loanId), p.amount, p.proofPath)
            }
            "delete_loan" ->
                Repository.deleteLoan(json.decodeFromString<DeleteByIdOp>(op.payloadJson).id)
            "delete_savings_plan" ->
                Repository.deleteSavingsPlan(
                    json.decodeFromString<DeleteByIdOp>(op.payloadJson).id,
                )
            "add_savings_account" -> {
                val p = json.decodeFromString<AddSavingsAccountOp>(op.payloadJson)
                Repository.insertSavingsAccount(p.id, p.name, p.currency)
            }
            "delete_savings_account" ->
                Repository.deleteSavingsAccount(
                    json.decodeFromString<DeleteByIdOp>(op.payloadJson).id,
                )
            "add_savings_plan" -> {
                val p = json.decodeFromString<AddSavingsPlanOp>(op.payloadJson)
                Repository.insertSavingsPlan(p.id, p.accountId, p.type, p.amount, p.nextDueDate)
            }
            "log_contribution" -> {
                val p = json.decodeFromString<LogContributionOp>(op.payloadJson)
                // planType and planNextDueDate are the values stored when the op was queued, not
                // re-read from the plan.
                Repository.addSavingsEntry(
                    id = p.id, planId = p.planId, planType = p.planType,
                    planNextDueDate = p.planNextDueDate, amount = p.amount,
                    date = p.date, proofPath = p.proofPath, currency = p.currency,
                )
            }
        }
    }
}
