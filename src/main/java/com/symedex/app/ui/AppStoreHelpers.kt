/*
 * Maps each UI item type to its cached record and back by passing fields in constructor order, so
 * the parameter order of each pair must line up or values of the same type are silently swapped.
 * It also turns rows of strings into CSV text and sorts recurring due dates into overdue,
 * this-month or later buckets relative to a given day.
 */
package com.symedex.app.ui

import com.symedex.app.data.local.CachedBudget
import com.symedex.app.data.local.CachedCategory
import com.symedex.app.data.local.CachedLoan
import com.symedex.app.data.local.CachedRecurringExpense
import com.symedex.app.data.local.CachedSavingsAccount
import com.symedex.app.data.local.CachedSavingsEntry
import com.symedex.app.data.local.CachedSavingsPlan
import com.symedex.app.data.local.CachedTransaction
import com.symedex.app.data.local.CachedWishlist
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

internal fun CategoryItem.toCache() = CachedCategory(id, name, type, color)

internal fun CachedCategory.toItem() = CategoryItem(id, name, type, color)

internal fun TransactionItem.toCache() =
    CachedTransaction(
        id,
        category,
        note,
        amount,
        income,
        date,
        proofPath,
        categoryId,
        createdAt,
        type,
        sourceType
    )

/**
 * A blank cached type is filled from the income flag, so blank with income true becomes "income"
 * and otherwise "expense"; toCache writes type unchanged, so a blank type does not survive a round
 * trip.
 */
internal fun CachedTransaction.toItem() =
    TransactionItem(
        id,
        category,
        note,
        amount,
        income,
        date,
        proofPath,
        categoryId,
        createdAt,
        type.ifBlank { if (income) "income" else "expense" },
        sourceType
    )

internal fun BudgetItem.toCache() =
    CachedBudget(
        id,
        categoryId,
        category,
        target,
        spent,
        period,
        startDate,
        repeatMonthly
    )

internal fun CachedBudget.toItem() =
    BudgetItem(
        id,
        categoryId,
        category,
        target,
        spent,
        period,
        startDate,
        repeatMonthly
    )

internal fun RecurringExpenseItem.toCache() =
    CachedRecurringExpense(id, categoryId, category, title, amount, cycle, due, days)

internal fun CachedRecurringExpense.toItem() =
    RecurringExpenseItem(id, categoryId, category, title, amount, cycle, due, days)

internal fun LoanItem.toCache() =
    CachedLoan(id, person, given, total, remaining, due, settled, proofPath, funding)

internal fun CachedLoan.toItem() =
    LoanItem(id, person, given, total, remaining, due, settled, proofPath, funding)

internal fun WishlistItem.toCache() =
    CachedWishlist(id, title, cost, priority, target, active, imagePath)

internal fun CachedWishlist.toItem() =
    WishlistItem(id, title, cost, priority, target, active, imagePath)

internal fun SavingsAccountItem.toCache() = CachedSavingsAccount(id, name, currency)

internal fun CachedSavingsAccount.toItem() = SavingsAccountItem(id, name, currency)

internal fun SavingsPlanItem.toCache() =
    CachedSavingsPlan(id, accountId, type, amount, nextDueDate, status)

internal fun CachedSavingsPlan.toItem() =
    SavingsPlanItem(id, accountId, type, amount, nextDueDate, status)

internal fun SavingsEntryItem.toCache() =
    CachedSavingsEntry(id, planId, amount, date, proofPath)

internal fun CachedSavingsEntry.toItem() =
    SavingsEntryItem(id, planId, amount, date, proofPath)

/**
 * Rows are joined with newlines and fields with commas; a field holding a comma, double quote or
 * newline is wrapped in quotes with each inner quote doubled, so a"b becomes "a""b", and every
 * other field is written as is.
 */
fun reportCsv(rows: List<List<String>>): String =
    rows.joinToString("\n") { row ->
        row.joinToString(",") { value ->
            if (value.any { it == ',' || it == '"' || it == '\n' }) {
                "\"${value.replace("\"", "\"\"")}\""
            } else {
                value
            }
        }
    }

// Classifies a due date relative to the current month; unparsable dates count as today.
fun recurringBucket(due: String, today: LocalDate = LocalDate.now()): String {
    // Only the first ten characters are parsed, so a timestamp with a time part is read by its
    // yyyy-MM-dd prefix; anything unparsable becomes today and so always lands in this_month.
    val parsed = runCatching { LocalDate.parse(due.take(10)) }.getOrDefault(today)
    return when {
        // The cutoff is the first day of today's month, so a past day earlier in the current month
        // is still this_month, not overdue.
        parsed.isBefore(today.withDayOfMonth(1)) -> "overdue"
        // Only dates after the current month's last day are later; both month bounds count as
        // this_month.
        parsed.isAfter(today.with(TemporalAdjusters.lastDayOfMonth())) -> "later"
        else -> "this_month"
    }
}
