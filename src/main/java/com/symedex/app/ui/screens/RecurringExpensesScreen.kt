/*
 * Shows the recurring-expense list and its dialogs. It reads every list from AppStore and sends
 * every change back through AppStore calls. RecurringExpensesScreen keeps one nullable state per
 * dialog: a card button sets it, the dialog is drawn while it is non-null, and the dialog's
 * dismiss clears it. recurringBucket splits expenses into two groups. The upcoming section offers
 * approve, skip, reschedule and delete, while the collapsible later section offers only reschedule
 * and delete. A second collapsible section lists this month's approved items. The add, approve and
 * reschedule dialogs keep their own field state and reach the store only on confirm.
 */
package com.symedex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.symedex.app.ui.AppStore
import com.symedex.app.ui.RecurringDoneItem
import com.symedex.app.ui.RecurringExpenseItem
import com.symedex.app.ui.categoryLabel
import com.symedex.app.ui.components.CategoryPicker
import com.symedex.app.ui.components.ConfirmDialog
import com.symedex.app.ui.components.DateField
import com.symedex.app.ui.components.FormDialog
import com.symedex.app.ui.components.FormField
import com.symedex.app.ui.components.MoneyCard
import com.symedex.app.ui.components.OutlineAction
import com.symedex.app.ui.components.PrimaryAction
import com.symedex.app.ui.components.StatusChip
import com.symedex.app.ui.fmtDate
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.money
import com.symedex.app.ui.num
import com.symedex.app.ui.recurringBucket
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.appTextMuted
import com.symedex.app.ui.theme.expense

import java.time.LocalDate

@Composable
fun RecurringExpensesScreen(store: AppStore) {
    // These states use plain remember, so they last across recompositions but not across activity
    // recreation.
    var showAdd by remember { mutableStateOf(false) }
    var approveItem by remember { mutableStateOf<RecurringExpenseItem?>(null) }
    var rescheduleItem by remember { mutableStateOf<RecurringExpenseItem?>(null) }
    var skipItem by remember { mutableStateOf<RecurringExpenseItem?>(null) }
    var deleteItem by remember { mutableStateOf<RecurringExpenseItem?>(null) }
    var doneExpanded by remember { mutableStateOf(false) }
    var laterExpanded by remember { mutableStateOf(false) }

    // The dialog calls the passed lambda after saving and on cancel, so either path resets showAdd
    // and removes the dialog.
    if (showAdd) RecurringExpenseDialog(store, { showAdd = false })
    approveItem?.let { exp ->
        ApproveDialog(store, exp, { approveItem = null })
    }
    rescheduleItem?.let { exp ->
        RescheduleDialog(
            currentDate = exp.due,
            onReschedule = { date -> store.rescheduleRecurringExpense(exp.id, date) },
            dismiss = { rescheduleItem = null },
        )
    }
    // Skipping goes through a confirmation first; only onConfirm touches the store, and dismiss
    // clears skipItem afterwards.
    skipItem?.let { exp ->
        ConfirmDialog(
            title = tr.recurring.skipTitle(exp.title),
            message = tr.recurring.skipBody,
            confirmLabel = tr.recurring.skip,
            onConfirm = { store.skipRecurringExpense(exp.id) },
            dismiss = { skipItem = null },
        )
    }
    deleteItem?.let { exp ->
        ConfirmDialog(
            title = tr.common.deleteTitle(exp.title),
            message = tr.recurring.deleteBody,
            onConfirm = { store.deleteRecurringExpense(exp.id) },
            dismiss = { deleteItem = null },
        )
    }

    // One filter is the negation of the other, so anything not bucketed as "later", overdue items
    // included, counts as upcoming; recurringBucket runs twice per expense on each recomposition.
    val upcoming = store.recurringExpenses.filter { recurringBucket(it.due) != "later" }
    val later = store.recurringExpenses.filter { recurringBucket(it.due) == "later" }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { PrimaryAction(tr.recurring.addTitle, { showAdd = true }, Modifier.fillMaxWidth()) }
        // With no expenses only the empty text appears here, but the done section below is checked
        // on its own and can still show.
        if (store.recurringExpenses.isEmpty()) {
            item { Text(tr.recurring.empty, color = appTextMuted, fontSize = 13.sp) }
        } else {
            item { SectionLabel(tr.recurring.upcoming) }
            // This hint covers the case where every expense falls in the later bucket.
            if (upcoming.isEmpty()) item { Text(tr.recurring.noneDue, color = appTextMuted, fontSize = 12.sp) }
            // Upcoming items are keyed by bare id; LazyColumn requires every key in it to be
            // unique, which is why the done and later sections prefix theirs.
            items(upcoming, key = { it.id }) { exp ->
                RecurringCard(
                    exp = exp,
                    actionable = true,
                    onApprove = { approveItem = exp },
                    onSkip = { skipItem = exp },
                    onReschedule = { rescheduleItem = exp },
                    onDelete = { deleteItem = exp },
                )
            }
        }
        // The header carries the item count even while collapsed.
        if (store.recurringDoneThisMonth.isNotEmpty()) {
            item {
                CollapsibleLabel(
                    tr.recurring.doneThisMonth(num(store.recurringDoneThisMonth.size)),
                    doneExpanded,
                ) { doneExpanded = !doneExpanded }
            }
            // While collapsed only the header item is emitted; the cards are added once
            // doneExpanded flips to true.
            if (doneExpanded) items(store.recurringDoneThisMonth, key = { "done-" + it.id }) { done ->
                MoneyCard(content = RecurringDoneBody(done))
            }
        }
        if (later.isNotEmpty()) {
            item {
                CollapsibleLabel(tr.recurring.later(num(later.size)), laterExpanded) {
                    laterExpanded = !laterExpanded
                }
            }
            // Later cards are not actionable, so approve and skip get no-op lambdas and their
            // buttons and status chip are hidden, leaving reschedule and delete.
            if (laterExpanded) items(later, key = { "later-" + it.id }) { exp ->
                RecurringCard(
                    exp = exp,
                    actionable = false,
                    onApprove = {},
                    onSkip = {},
                    onReschedule = { rescheduleItem = exp },
                    onDelete = { deleteItem = exp },
                )
            }
        }
    }
}

/**
 * Matching is on the lower-cased value, so the "Monthly" and "Yearly" strings saved by the add
 * dialog map to translated labels; any other cycle is shown exactly as stored.
 */
@Composable
private fun cycleLabel(cycle: String) = when (cycle.lowercase()) {
    "monthly" -> tr.common.monthly
    "yearly" -> tr.common.yearly
    else -> cycle
}

@Composable
private fun SectionLabel(text: String) =
    Text(text, color = appTextMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)

/**
 * The whole row is one click target at least 44dp tall, and onClickLabel gives accessibility
 * services the action it will perform next, collapse when open and expand when closed.
 */
@Composable
private fun CollapsibleLabel(text: String, expanded: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(
                onClickLabel = if (expanded) tr.common.collapse else tr.common.expand,
                onClick = onClick,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the row's text and click label already describe it.
        Icon(
            if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
            contentDescription = null,
            tint = appTextMuted,
        )
        Spacer(Modifier.width(6.dp))
        Text(text, color = appTextMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun RecurringCard(
    exp: RecurringExpenseItem,
    actionable: Boolean,
    onApprove: () -> Unit,
    onSkip: () -> Unit,
    onReschedule: () -> Unit,
    onDelete: () -> Unit,
) {
    // Overdue comes from the date bucket, separately from exp.days, and takes priority over it
    // when choosing the chip.
    val overdue = recurringBucket(exp.due) == "overdue"
    MoneyCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(42.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar is the title's first character upper-cased; an empty title gives an
                // empty string and a blank circle.
                Text(exp.title.take(1).uppercase(), color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                Text(exp.title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(
                    tr.recurring.meta(categoryLabel(exp.category), cycleLabel(exp.cycle), fmtDate(exp.due)),
                    color = appTextMuted, fontSize = 11.sp,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(money(exp.amount), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (actionable) {
                    // The branches are checked in order: overdue wins first, then negative days
                    // give past due, zero gives today, and for example days = 5 gives the short
                    // days label with 5.
                    val label = when {
                        overdue -> tr.recurring.overdue
                        exp.days < 0 -> tr.recurring.pastDue
                        exp.days == 0 -> tr.common.today
                        else -> tr.common.daysShort(num(exp.days))
                    }
                    // Only items more than three days out that are not overdue are muted; days = 4
                    // is muted, while days = 3, 0 or negative use the expense color.
                    val color = if (!overdue && exp.days > 3) appTextMuted else expense
                    StatusChip(label, color)
                }
            }
            // Delete stays available on every card, actionable or not.
            IconButton(
                onClick = onDelete,
                modifier = Modifier.sizeIn(48.dp, 48.dp),
            ) {
                Icon(
                    Icons.Outlined.DeleteOutline,
                    contentDescription = tr.common.delete,
                    tint = appTextMuted,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // When not actionable, the reschedule button is the only weighted child and takes the
            // full row width.
            if (actionable) {
                PrimaryAction(tr.common.approve, onApprove, Modifier.weight(1f))
                OutlineAction(tr.recurring.skip, onSkip, Modifier.weight(1f))
            }
            OutlineAction(tr.common.reschedule, onReschedule, Modifier.weight(1f))
        }
    }
}

/** Card body of one expense approved this month: title and amount, then the approval date. */
internal fun RecurringDoneBody(done: RecurringDoneItem): @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted title fills the remaining width, so the amount stays at the right edge and
        // long titles wrap rather than push it off.
        Text(done.title, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text(money(done.amount), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
    Text(tr.recurring.approvedOn(fmtDate(done.approvedOn)), color = appTextMuted, fontSize = 11.sp)
}

@Composable
private fun RecurringExpenseDialog(store: AppStore, dismiss: () -> Unit) {
    var title by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // The cycle is stored as the chip's own untranslated text, which cycleLabel later maps back to
    // a translated label.
    var cycle by remember { mutableStateOf("Monthly") }
    var category by remember { mutableStateOf<String?>(null) }
    // The due date defaults to today in ISO form (yyyy-MM-dd) from LocalDate.toString.
    var dueDate by remember { mutableStateOf(LocalDate.now().toString()) }
    FormDialog(
        tr.recurring.addTitle, tr.common.save,
        enabled = title.isNotBlank() && amount.toDoubleOrNull() != null && dueDate.isNotBlank(),
        dismiss = dismiss,
        onConfirm = {
            store.addRecurringExpense(title, amount.toDouble(), cycle, category, dueDate); dismiss()
        },
    ) {
        FormField(title, { title = it }, tr.recurring.titleHint)
        // The filter keeps digits and dots, so "12a.5" becomes "12.5", while "1.2.3" survives the
        // filter but fails to parse and keeps Save disabled.
        FormField(amount, { amount = it.filter { c -> c.isDigit() || c == '.' } }, tr.common.amountBdt)
        CategoryPicker(store, "expense", category, { category = it })
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            for (c in listOf("Monthly", "Yearly")) {
                FilterChip(
                    selected = cycle == c,
                    onClick = { cycle = c },
                    label = { Text(c) },
                    modifier = Modifier.heightIn(min = 44.dp),
                )
            }
        }
        DateField(dueDate, { dueDate = it }, label = tr.recurring.firstDue)
    }
}

@Composable
private fun ApproveDialog(store: AppStore, exp: RecurringExpenseItem, dismiss: () -> Unit) {
    // The amount is prefilled from the stored amount's Double text, for example 1000.0 becomes
    // "1000.0", which still passes the filter and parses.
    var amount by remember { mutableStateOf(exp.amount.toString()) }
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    FormDialog(
        tr.recurring.approveTitle(exp.title), tr.common.approve,
        enabled = (amount.toDoubleOrNull() ?: 0.0) > 0,
        dismiss = dismiss,
        onConfirm = { store.approveRecurringExpense(exp.id, amount.toDouble(), date); dismiss() },
    ) {
        Text(tr.recurring.approveBody, color = appTextMuted, fontSize = 12.sp)
        FormField(amount, { amount = it.filter { c -> c.isDigit() || c == '.' } }, tr.common.amount)
        DateField(date, { date = it }, label = tr.recurring.paidOn)
    }
}

/**
 * The dialog takes a callback rather than the store, so any caller can decide what a new date
 * does.
 */
@Composable
fun RescheduleDialog(
    currentDate: String,
    onReschedule: (String) -> Unit,
    dismiss: () -> Unit,
) {
    // The field is seeded from currentDate only on first composition; later changes to currentDate
    // while the dialog is open do not reset it.
    var date by remember { mutableStateOf(currentDate) }
    // The callback receives the edited date before dismiss runs, so the caller sees the new value
    // before its own state is cleared.
    FormDialog(tr.common.reschedule, tr.common.save, enabled = date.isNotBlank(), dismiss = dismiss,
        onConfirm = { onReschedule(date); dismiss() }) {
        Text(tr.recurring.rescheduleBody, color = appTextMuted, fontSize = 12.sp)
        DateField(date, { date = it }, label = tr.recurring.newDate)
    }
}
