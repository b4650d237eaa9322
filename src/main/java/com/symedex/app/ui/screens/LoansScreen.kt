/*
 * Lists loans split by direction and hosts the dialogs that add, repay, reschedule and delete
 * them. Each dialog is shown while its state holds a flag or a target loan, and its dismiss
 * callback clears that state to hide it again. All changes go through AppStore calls keyed by loan
 * id. The list is re-filtered from store.loans on every recomposition. LoanDialog checks a new
 * loan's fields before saving, and PaymentDialog posts one repayment against an existing loan.
 */
package com.symedex.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.LoanItem
import com.symedex.app.ui.components.AttachmentPicker
import com.symedex.app.ui.components.CategoryPicker
import com.symedex.app.ui.components.ConfirmDialog
import com.symedex.app.ui.components.DateField
import com.symedex.app.ui.components.FormDialog
import com.symedex.app.ui.components.FormField
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.money
import com.symedex.app.ui.theme.appTextMuted
import java.time.LocalDate

/** Borrowed and lent balances, with repayments posted from here. */
@Composable
fun LoansScreen(store: AppStore, onOpen: (String) -> Unit = {}) {
    // true = money lent out (they owe you), false = money borrowed (you owe them).
    val tab = remember { mutableStateOf(true) }
    val addOpen = remember { mutableStateOf(false) }
    // Each of these holds the loan its dialog acts on: a non-null value shows the dialog, and that
    // dialog's dismiss lambda sets it back to null.
    val payingLoan = remember { mutableStateOf<LoanItem?>(null) }
    val reschedule = remember { mutableStateOf<LoanItem?>(null) }
    val deleteLoan = remember { mutableStateOf<LoanItem?>(null) }

    // Dialogs are emitted ahead of the list, and each closes itself only by resetting its own
    // state from the dismiss callback.
    if (addOpen.value) LoanDialog(store) { addOpen.value = false }
    payingLoan.value?.let { loan -> PaymentDialog(store, loan) { payingLoan.value = null } }
    // The dialog starts from the loan's current due date, and the chosen date goes straight to
    // store.rescheduleLoan by id.
    reschedule.value?.let { loan ->
        RescheduleDialog(
            currentDate = loan.due,
            onReschedule = { newDate -> store.rescheduleLoan(loan.id, newDate) },
            dismiss = { reschedule.value = null },
        )
    }
    // The confirm action only calls store.deleteLoan, and clearing deleteLoan is left to
    // onDismiss.
    deleteLoan.value?.let { loan ->
        ConfirmDialog(
            title = tr.loans.deleteTitle(loan.person),
            body = tr.loans.deleteBody,
            onConfirm = { store.deleteLoan(loan.id) },
            onDismiss = { deleteLoan.value = null },
        )
    }

    // A loan is listed when its given flag equals the tab. With tab true, only loans with given ==
    // true appear.
    val shown = store.loans.filter { it.given == tab.value }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header row: the title's weight(1f) pushes the add button to the end, and the button
        // opens LoanDialog through addOpen.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr.loans.title, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                FilledTonalButton(onClick = { addOpen.value = true }) {
                    Icon(Icons.Filled.Add, null)
                    Spacer(Modifier.width(4.dp)); Text(tr.common.add)
                }
            }
        }
        // Both chips use weight(1f), so they split the row evenly. Each label carries that
        // direction's formatted store balance on one line.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = tab.value,
                    onClick = { tab.value = true },
                    label = { Text(tr.loans.tabLent(money(store.lentOutBalance)), maxLines = 1) },
                    modifier = Modifier.weight(1f),
                )
                FilterChip(
                    selected = !tab.value,
                    onClick = { tab.value = false },
                    label = { Text(tr.loans.tabBorrowed(money(store.borrowedBalance)), maxLines = 1) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // The empty message appears only when the current tab has no loans, and the items call
        // below then adds zero rows.
        if (shown.isEmpty()) {
            item {
                Text(
                    tr.loans.empty,
                    color = appTextMuted,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
        }
        // Rows are built by index into shown, and the key and content type are derived from that
        // same list.
        items(
            shown.size,
            key = LoansItemKey({ it.id }, shown),
            contentType = LoansItemContentType(LoansScreenNoContentType, shown),
            // Called directly: the runtime can't call a class's composable invoke through the
            // function type.
            itemContent = { LoansItemContent(shown, store, deleteLoan, payingLoan, reschedule, onOpen)(this, it) },
        )
    }
}

@Composable
private fun LoanDialog(store: AppStore, onDismiss: () -> Unit) {
    // Inputs are kept as raw strings, so partial or invalid typing survives until it is checked by
    // ok.
    val person = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val given = remember { mutableStateOf(true) }        // lent (they owe you) vs borrowed (you owe them)
    val source = remember { mutableStateOf("cash") }     // how it funds / keeps cash straight
    val categoryId = remember { mutableStateOf<String?>(null) }   // purchase category
    // Start defaults to today and due to today plus 30 days, both as LocalDate ISO strings.
    val started = remember { mutableStateOf(LocalDate.now().toString()) }
    val due = remember { mutableStateOf(LocalDate.now().plusDays(30).toString()) }
    val proof = remember { mutableStateOf<Uri?>(null) }   // single receipt/agreement note photo
    val value = amount.value.toDoubleOrNull()
    // Saving needs a non-blank person and a positive amount. A purchase also needs a category, so
    // "purchase" with no category is rejected.
    val ok = person.value.isNotBlank() && value != null && value > 0 &&
        (source.value != "purchase" || categoryId.value != null)

    FormDialog(
        title = tr.loans.addTitle,
        saveLabel = tr.common.save,
        canSave = ok,
        onDismiss = onDismiss,
        onSave = {
            store.addLoan(
                person.value, given.value, amount.value.toDouble(), proof.value,
                source.value,
                if (source.value == "purchase") categoryId.value else null,
                started.value, due = due.value,
            )
            onDismiss()
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Purchase is not among the lent options, so switching to lent moves a purchase source
            // back to cash.
            FilterChip(
                selected = given.value,
                onClick = { given.value = true; if (source.value == "purchase") source.value = "cash" },
                label = { Text(tr.loans.tabLent("")) },
                modifier = Modifier.heightIn(min = 44.dp),
            )
            // Every lent option also exists for borrowed, so switching to borrowed leaves source
            // untouched.
            FilterChip(
                selected = !given.value,
                onClick = { given.value = false },
                label = { Text(tr.loans.tabBorrowed("")) },
                modifier = Modifier.heightIn(min = 44.dp),
            )
        }
        FormField(person.value, { person.value = it }, tr.loans.person)
        // Only digits and dots are kept, so "1,500" becomes "1500". Extra dots pass this filter
        // but then fail parsing.
        FormField(amount.value, { amount.value = it.filter { c -> c.isDigit() || c == '.' } }, tr.common.amountBdt)
        // How was it given / received.
        Text(
            if (given.value) tr.loans.howGiven else tr.loans.howReceived,
            color = appTextMuted, fontSize = 12.sp,
        )
        // Lent loans offer cash or opening. Borrowed loans add purchase, so the keys here must
        // stay in step with the source checks above and below.
        val options = if (given.value)
            listOf("cash" to tr.loans.cashGiven, "opening" to tr.loans.opening)
        else
            listOf("cash" to tr.loans.cashInHand, "purchase" to tr.loans.purchase, "opening" to tr.loans.opening)
        // Stacked so long labels breathe — one fixed option per row.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            options.forEach { (key, name) ->
                FilterChip(
                    selected = source.value == key,
                    onClick = { source.value = key },
                    label = { Text(name) },
                    modifier = Modifier.heightIn(min = 44.dp),
                )
            }
        }
        // Cash chooses between two hints by direction, purchase has its own hint, and every other
        // key, which here is only opening, falls to openingHint.
        val hint = when (source.value) {
            "cash" -> if (given.value) tr.loans.cashOutHint else tr.loans.cashInHint
            "purchase" -> tr.loans.purchaseHint
            else -> tr.loans.openingHint
        }
        Text(hint, color = appTextMuted, fontSize = 12.sp)
        // The picker appears only for purchase and offers only "expense" categories.
        if (source.value == "purchase") {
            CategoryPicker(store, "expense", categoryId.value, { categoryId.value = it }, tr.loans.whatBought)
        }
        // Opening balances carry no start date.
        if (source.value != "opening") {
            // The start date field is hidden for opening, and its label follows the direction.
            DateField(started.value, { started.value = it }, if (given.value) tr.loans.dateGiven else tr.loans.dateReceived)
        }
        // The due date is always editable, whatever the source.
        DateField(due.value, { due.value = it }, tr.loans.dueDate)
        // Holds at most one attachment, and choosing again replaces it.
        AttachmentPicker(proof.value, { proof.value = it }, tr.loans.noteAttach)
    }
}

@Composable
internal fun PaymentDialog(store: AppStore, loan: LoanItem, onDismiss: () -> Unit) {
    // A fresh amount and receipt are remembered for each time the dialog is shown.
    val amount = remember { mutableStateOf("") }
    val proof = remember { mutableStateOf<Uri?>(null) }   // optional single payment receipt photo
    val value = amount.value.toDoubleOrNull()
    // Save is enabled only for a positive amount that parses, and on save the payment is posted by
    // loan id.
    FormDialog(
        title = tr.loans.recordPayment,
        saveLabel = tr.loans.record,
        canSave = value != null && value > 0,
        onDismiss = onDismiss,
        onSave = { store.recordPayment(loan.id, amount.value.toDouble(), proof.value); onDismiss() },
    ) {
        // Shows the loan's remaining balance, formatted by money, as a reference while typing.
        Text(tr.loans.remainingLabel(money(loan.remaining)), color = appTextMuted, fontSize = 12.sp)
        // Uses the same digit-and-dot filter as the loan amount, so "2.5.0" is accepted as input
        // but cannot be saved.
        FormField(amount.value, { amount.value = it.filter { c -> c.isDigit() || c == '.' } }, tr.loans.paymentAmount)
        // Holds at most one optional receipt, which is passed to recordPayment as given, or as
        // null if none is chosen.
        AttachmentPicker(proof.value, { proof.value = it }, tr.loans.receiptAttach)
    }
}
