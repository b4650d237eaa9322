/*
 * Shows the transaction list with its filters, sort order and totals. The screen keeps every
 * filter, the sort key and the open dialogs in remembered state. From the store's transactions it
 * derives the filtered, sorted list and the income and expense sums, then lays out a header, the
 * filter card, an empty or no-match card, and one row per match. The filter card gets each value
 * and its setter through ForwardingState, so its writes land in the screen's state and the next
 * recomposition rebuilds the list. Rows open the adjust dialog and the header button opens the add
 * dialog; both save through the store and then close.
 */
package com.symedex.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.TransactionItem
import com.symedex.app.ui.categoryLabel
import com.symedex.app.ui.components.AttachmentPicker
import com.symedex.app.ui.components.CategoryPicker
import com.symedex.app.ui.components.FormDialog
import com.symedex.app.ui.components.FormField
import com.symedex.app.ui.components.MoneyCard
import com.symedex.app.ui.components.ViewAttachmentButton
import com.symedex.app.ui.fmtDate
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.money
import com.symedex.app.ui.theme.appTextMuted
import com.symedex.app.ui.theme.expense
import com.symedex.app.ui.theme.success
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters

/**
 * Turns a createdAt string into an instant for sorting. A full date-time with an offset is parsed
 * as is. Otherwise the first ten characters are read as a date at UTC midnight. If that also
 * fails, the result is Instant.EPOCH, so such entries sort after every parseable one under the
 * newest-first order.
 */
private fun createdInstant(value: String): Instant =
    runCatching { OffsetDateTime.parse(value).toInstant() }
        .recoverCatching { LocalDate.parse(value.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant() }
        .getOrDefault(Instant.EPOCH)

/**
 * The transaction list with its filters and totals. The shell passes onAdd and onEdit (its
 * transactions/new and transactions/{id} routes, which ask the store for the add and adjust forms);
 * this screen opens those forms itself and also shows any the store was asked for.
 */
@Composable
fun TransactionsScreen(store: AppStore, onAdd: () -> Unit = {}, onEdit: (String) -> Unit = {}) {
    // True while the header's add dialog is open; it is independent of the store's add request.
    var show by remember { mutableStateOf(false) }
    // The row whose adjust dialog is open; null means no local adjust dialog.
    var adjusting by remember { mutableStateOf<TransactionItem?>(null) }
    var periodMode by remember { mutableStateOf("month") } // "month", "range"; anything else has no date bounds
    // Always the first day of a month. The month filter derives its last day from it, and it
    // starts at the device's current month.
    var monthStart by remember { mutableStateOf(LocalDate.now().withDayOfMonth(1)) }
    // Free-text range bounds. A blank bound leaves that side of the range open, so two blanks show
    // every date.
    var rangeFrom by remember { mutableStateOf("") }
    var rangeTo by remember { mutableStateOf("") }
    var typeFilter by remember { mutableStateOf("all") } // all | income | expense | loan
    // Null means every category; otherwise only entries with exactly this categoryId pass.
    var categoryFilter by remember { mutableStateOf<String?>(null) }
    var sortKey by remember { mutableStateOf("created_at") } // created_at = newest first | date
    var search by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }

    // Closing only resets the local flag and leaves the store's request untouched.
    if (show) TransactionDialog(store, { show = false })
    adjusting?.let { AdjustDialog(store, it, { adjusting = null }) }
    // The same forms, asked for through the store by the shell's transactions/new and
    // transactions/{id} routes; closing one clears the request.
    if (store.addTransactionRequested && !show) TransactionDialog(store, { store.addTransactionRequested = false })
    // If the requested id matches no transaction, no dialog is shown and the id stays set until
    // something else clears it.
    store.editTransactionId
        ?.let { id -> store.transactions.firstOrNull { it.id == id } }
        ?.let { tx -> AdjustDialog(store, tx, { store.editTransactionId = null }) }

    // Copies the store's list for the remember key below. List equality is structural, so
    // recomputation happens only when the contents or a filter actually change.
    val all = store.transactions.toList()
    val filtered = remember(all, periodMode, monthStart, rangeFrom, rangeTo, typeFilter, categoryFilter, sortKey, search) {
        // Bounds are ISO date strings compared lexically against tx.date. This orders correctly
        // only when dates use the same zero-padded year-month-day form.
        val (df, dt) = when (periodMode) {
            "month" -> monthStart.toString() to monthStart.with(TemporalAdjusters.lastDayOfMonth()).toString()
            "range" -> rangeFrom to rangeTo
            else -> "" to ""
        }
        // Search is trimmed and case-insensitive, and it matches substrings of the note or of the
        // raw category value, not the translated label.
        val q = search.trim().lowercase()
        // The filters run in order: date bounds, type ("loan" also accepts entries for which
        // isLoan is true), category, then search.
        all.filter { if (df.isBlank()) true else it.date.compareTo(df) >= 0 }
            .filter { if (dt.isBlank()) true else it.date.compareTo(dt) <= 0 }
            .filter { when (typeFilter) { "all" -> true; "loan" -> it.isLoan() || it.type == typeFilter; else -> it.type == typeFilter } }
            .filter { categoryFilter == null || it.categoryId == categoryFilter }
            .filter { q.isEmpty() || it.note.lowercase().contains(q) || it.category.lowercase().contains(q) }
            .sortedWith { a, b ->
                val p = if (sortKey == "date") compareValues(b.date, a.date) else 0
                // Under sortKey "date", the later date comes first and equal dates fall back to
                // createdAt. Under any other key only createdAt counts, newest first. Example: two
                // entries on the same day, one created later, puts the later one on top.
                if (p != 0) p else compareValues(createdInstant(b.createdAt), createdInstant(a.createdAt))
            }
    }
    // Only exact "income" and "expense" types are summed, so loan entries count toward neither
    // total. Both sums cover the filtered entries, not every transaction.
    val income = filtered.filter { it.type == "income" }.sumOf { it.amount }
    val expense = filtered.filter { it.type == "expense" }.sumOf { it.amount }

    // The list scrolls as one column: header, filter card, at most one status card, then the rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column {
                    Text(tr.tx.screenTitle, fontSize = 26.sp)
                    Text(tr.tx.subtitle, fontSize = 13.sp, color = appTextMuted)
                }
                // Opens the local add dialog through the show flag.
                Button(onClick = { show = true }) { Text(tr.tx.logCta) }
            }
        }
        item {
            // Receives the already-filtered list and its totals, plus every filter value with its
            // setter.
            FilterPanel(
                store, filtered, income, expense,
                periodMode = periodMode, onPeriodMode = { periodMode = it },
                monthStart = monthStart, onMonthStart = { monthStart = it },
                rangeFrom = rangeFrom, onRangeFrom = { rangeFrom = it },
                rangeTo = rangeTo, onRangeTo = { rangeTo = it },
                typeFilter = typeFilter, onTypeFilter = { typeFilter = it },
                categoryFilter = categoryFilter, onCategoryFilter = { categoryFilter = it },
                expanded = expanded, onExpanded = { expanded = it },
                search = search, onSearch = { search = it },
                sortKey = sortKey, onSortKey = { sortKey = it },
            )
        }

        when {
            // These branches are exclusive: the empty card appears only when the store has no
            // transactions at all, and the no-match card only when entries exist but none pass the
            // filters.
            store.transactions.isEmpty() -> item { EmptyState() }
            filtered.isEmpty() -> item { NoResults() }
        }

        // Rows are keyed by transaction id, so ids must be unique within the list, as LazyColumn
        // requires of its keys.
        items(filtered, key = { it.id }) { tx -> TxRow(tx, onAdjust = { adjusting = it }) }
    }
}

/**
 * Shows the original entry and asks for a corrected amount. On save it passes the new value to
 * store.adjustTransaction and then closes.
 */
@Composable
private fun AdjustDialog(store: AppStore, tx: TransactionItem, onDismiss: () -> Unit) {
    // Starts from the current amount's text, so an amount of 500.0 opens as "500.0".
    var corrected by remember { mutableStateOf(tx.amount.toString()) }
    val v = corrected.toDoubleOrNull()
    // Save needs a parseable, non-negative value that differs from the original. Retyping "500"
    // for 500.0 parses to the same number and stays disabled. "1.2.3" passes the input filter but
    // fails to parse, so it disables save too.
    val valid = v != null && v >= 0 && v != tx.amount
    FormDialog(tr.tx.adjustTitle, actionLabel = tr.tx.addBalancing, canSave = valid, onDismiss = onDismiss, onSave = {
        store.adjustTransaction(tx.id, corrected.toDouble())
        onDismiss()
    }) {
        Text(tr.tx.adjustBody, fontSize = 12.sp, color = appTextMuted)
        Text(
            tr.tx.original(
                "${if (tx.income) "+" else "−"}${money(tx.amount)} · ${categoryLabel(tx.category)} · ${fmtDate(tx.date)}"
            ),
            fontSize = 12.sp,
        )
        // Only digits and dots survive input, so no minus sign or comma can be typed.
        FormField(corrected, { corrected = it.filter { c -> c.isDigit() || c == '.' } }, tr.tx.correctedAmount)
    }
}

@Composable
private fun TransactionDialog(store: AppStore, onDismiss: () -> Unit) {
    var categoryId by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var income by remember { mutableStateOf(false) }
    var proofUri by remember { mutableStateOf<Uri?>(null) }
    FormDialog(
        tr.tx.addTitle,
        actionLabel = tr.common.save,
        canSave = categoryId != null && amount.toDoubleOrNull() != null,
        onDismiss = onDismiss,
        onSave = {
            store.addTransaction(categoryId!!, note, amount.toDouble(), income, proofUri)
            onDismiss()
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching between expense and income clears the chosen category. The picker below
            // lists categories for the selected kind, so the previous choice may not belong to it.
            FilterChip(
                selected = !income,
                onClick = { income = false; categoryId = null },
                label = { ExpenseLabel() },
                modifier = Modifier.heightIn(min = 44.dp),
            )
            FilterChip(
                selected = income,
                onClick = { income = true; categoryId = null },
                label = { IncomeLabel() },
                modifier = Modifier.heightIn(min = 44.dp),
            )
        }
        // The picker is asked for "income" or "expense" categories to match the selected chip.
        CategoryPicker(store, if (income) "income" else "expense", categoryId, { categoryId = it })
        // Zero and an empty note are accepted. A text with two dots disables save, since it does
        // not parse.
        FormField(amount, { amount = it.filter { c -> c.isDigit() || c == '.' } }, tr.common.amountBdt)
        FormField(note, { note = it }, tr.tx.noteOptional)
        AttachmentPicker(proofUri, { proofUri = it }, label = tr.tx.receiptOptional)
    }
}

/**
 * The filter card. Its content keeps each filter in a MutableState, so every value and its setter
 * from the screen are handed over as one [ForwardingState].
 */
@Composable
private fun FilterPanel(
    store: AppStore,
    visible: List<TransactionItem>,
    incomeTotal: Double,
    expenseTotal: Double,
    periodMode: String, onPeriodMode: (String) -> Unit,
    monthStart: LocalDate, onMonthStart: (LocalDate) -> Unit,
    rangeFrom: String, onRangeFrom: (String) -> Unit,
    rangeTo: String, onRangeTo: (String) -> Unit,
    typeFilter: String, onTypeFilter: (String) -> Unit,
    categoryFilter: String?, onCategoryFilter: (String?) -> Unit,
    expanded: Boolean, onExpanded: (Boolean) -> Unit,
    search: String, onSearch: (String) -> Unit,
    sortKey: String, onSortKey: (String) -> Unit,
) {
    MoneyCard {
        TransactionsFilterContent(
            store, visible, incomeTotal, expenseTotal,
            periodState = ForwardingState(periodMode, onPeriodMode),
            monthState = ForwardingState(monthStart, onMonthStart),
            rangeFromState = ForwardingState(rangeFrom, onRangeFrom),
            rangeToState = ForwardingState(rangeTo, onRangeTo),
            typeState = ForwardingState(typeFilter, onTypeFilter),
            categoryIdState = ForwardingState(categoryFilter, onCategoryFilter),
            moreFiltersState = ForwardingState(expanded, onExpanded),
            searchState = ForwardingState(search, onSearch),
            sortState = ForwardingState(sortKey, onSortKey),
        )
    }
}

/** Reads the value it was built with and passes every write on to [onChange]. */
private class ForwardingState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * The getter always returns the value from construction, even right after a write. The new
     * value is seen only once the screen recomposes and builds a new ForwardingState.
     */
    override var value: T
        get() = current
        set(v) = onChange(v)
    override operator fun component1(): T = value
    /**
     * Returning onChange lets the content destructure the state into a value and a setter that
     * both reach the screen.
     */
    override operator fun component2(): (T) -> Unit = onChange
}

@Composable
private fun EmptyState() {
    MoneyCard {
        Text(tr.tx.emptyTitle, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(tr.tx.emptyBody, color = appTextMuted, fontSize = 12.sp)
    }
}

@Composable
private fun NoResults() {
    MoneyCard {
        Text(tr.tx.noMatchTitle, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(tr.tx.noMatchBody, color = appTextMuted, fontSize = 12.sp)
    }
}

@Composable
private fun ExpenseLabel() = Text(tr.common.expense)

@Composable
private fun IncomeLabel() = Text(tr.common.income)

/**
 * One transaction: category (with the loan direction for loan entries), note and date, the signed
 * amount, its receipt if any, and the adjust action for entries that can be adjusted.
 */
@Composable
private fun TxRow(tx: TransactionItem, onAdjust: (TransactionItem) -> Unit) {
    // Left column shows category and details, then the signed amount, the optional receipt button
    // and the optional adjust button.
    MoneyCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Only the "loan_in" and "loan_out" types add a suffix to the category label;
                // other types show the label alone.
                val loanPart = when (tx.type) {
                    "loan_in" -> tr.tx.loanIn
                    "loan_out" -> tr.tx.loanOut
                    else -> ""
                }
                Text(categoryLabel(tx.category) + loanPart, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(2.dp))
                Text(
                    "${tx.note.ifBlank { tr.tx.noNote }} · ${fmtDate(tx.date)}",
                    color = appTextMuted, fontSize = 11.sp,
                )
            }
            // The sign and colour come from tx.income alone, not from tx.type.
            Text(
                "${if (tx.income) "+" else "−"}${money(tx.amount)}",
                color = if (tx.income) success else expense,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            if (tx.proofPath != null) {
                ViewAttachmentButton("receipts", tx.proofPath)
            }
            // Loan entries and entries made from a loan are never adjusted.
            if (tx.adjustable) {
                // The 44dp minimum keeps the icon's touch target at least that size. The chips in
                // the add dialog use the same minimum height.
                IconButton(onClick = { onAdjust(tx) }, modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp)) {
                    Icon(Icons.Outlined.Edit, contentDescription = tr.tx.adjustItem(categoryLabel(tx.category)), tint = appTextMuted)
                }
            }
        }
    }
}
