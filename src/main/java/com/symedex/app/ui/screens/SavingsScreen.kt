/*
 * Renders the savings tab: a scrolling list of the store's savings accounts with their plans, plus
 * dialogs that create accounts, create plans, log contributions and confirm deletions.
 * SavingsScreen keeps one nullable state per pending dialog. A non-null value composes that
 * dialog, and the dialog's dismiss callback sets it back to null. The account card content gets
 * these holders, so actions inside a card open dialogs owned here. Each dialog keeps its input in
 * local state and calls the store only on confirm, then dismisses itself; PlanRow draws a single
 * plan with its progress and actions.
 */
package com.symedex.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.symedex.app.ui.SavingsAccountItem
import com.symedex.app.ui.SavingsPlanItem
import com.symedex.app.ui.fmtDate
import com.symedex.app.ui.money
import com.symedex.app.ui.components.AttachmentPicker
import com.symedex.app.ui.components.ConfirmDialog
import com.symedex.app.ui.components.DateField
import com.symedex.app.ui.components.FormDialog
import com.symedex.app.ui.components.FormField
import com.symedex.app.ui.components.MmButton
import com.symedex.app.ui.components.MmButtonVariant
import com.symedex.app.ui.components.MmCard
import com.symedex.app.ui.components.MoneyProgress
import com.symedex.app.ui.components.SectionTitle
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.accentGold
import com.symedex.app.ui.theme.appTextMuted
import java.time.LocalDate

@Composable
fun SavingsScreen(store: AppStore) {
    // Set by the header button; AddAccountDialog is composed only while this is true.
    var showAdd by remember { mutableStateOf(false) }
    // The account cards stage their choices straight into these holders.
    val addPlanForState = remember { mutableStateOf<SavingsAccountItem?>(null) }
    // The delegated vars read and write the very holders passed to the account cards, so a card
    // setting a value and this screen clearing it act on one shared state.
    var addPlanFor by addPlanForState
    val logForState = remember { mutableStateOf<SavingsPlanItem?>(null) }
    var logFor by logForState
    val deleteAccountState = remember { mutableStateOf<SavingsAccountItem?>(null) }
    var deleteAccount by deleteAccountState
    val deletePlanState = remember { mutableStateOf<SavingsPlanItem?>(null) }
    var deletePlan by deletePlanState

    // Each dialog below is shown only while its pending value is set, and its callback resets that
    // value to close it.
    if (showAdd) AddAccountDialog(store) { showAdd = false }
    addPlanFor?.let { AddPlanDialog(store, it) { addPlanFor = null } }
    logFor?.let { LogContributionDialog(store, it) { logFor = null } }
    // Confirm deletes the account by id through the store; dismissing only clears the pending
    // account.
    deleteAccount?.let {
        ConfirmDialog(
            tr.common.deleteTitle(it.name), tr.savings.deleteAccountBody,
            onConfirm = { store.deleteSavingsAccount(it.id) }, onDismiss = { deleteAccount = null },
        )
    }
    // Unlike the account dialog, the plan title does not carry a name, because plans are shown by
    // type and amount.
    deletePlan?.let {
        ConfirmDialog(
            tr.savings.deletePlanTitle, tr.savings.deletePlanBody,
            onConfirm = { store.deleteSavingsPlan(it.id) }, onDismiss = { deletePlan = null },
        )
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 18.dp, 16.dp, 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SectionTitle(
                tr.savings.title,
                sub = tr.savings.subtitle,
                action = {
                    MmButton(
                        tr.savings.newAccount,
                        variant = MmButtonVariant.Primary,
                        modifier = Modifier.heightIn(min = 44.dp),
                        onClick = { showAdd = true },
                        icon = {
                            Icon(
                                Icons.Outlined.Add, contentDescription = null,
                                modifier = Modifier.size(14.dp),
                            )
                        },
                    )
                },
            )
        }

        // The placeholder appears only when there are no accounts; the header item above is always
        // emitted, so the create button stays reachable.
        if (store.savingsAccounts.isEmpty()) {
            item {
                MmCard(Modifier.fillMaxWidth()) {
                    Text(
                        tr.savings.emptyTitle, color = appTextMuted, fontSize = 13.sp,
                        modifier = Modifier.padding(8.dp, 30.dp),
                    )
                }
            }
        }

        // Keying by id keeps each card's item state tied to its account when the list changes or
        // reorders. Each card shows the account's balance, its plans and their actions.
        val accounts = store.savingsAccounts.toList()
        // The card content and the key function both get the same snapshot list, so an index from
        // items() points to the same account in both.
        val accountCard = SavingsScreenItemContent(
            accounts, store, deleteAccountState, logForState, deletePlanState, addPlanForState,
        )
        // The lambda given to SavingsItemsKey casts its argument to SavingsAccountItem and yields
        // the id used as the item key.
        items(accounts.size, key = SavingsItemsKey({ (it as SavingsAccountItem).id }, accounts)) { index ->
            with(accountCard) { invoke(index) }
        }
    }
}

/**
 * Draws one plan: its type and amount, a completion mark, the next due date and a progress bar for
 * monthly plans, plus Log and Delete actions wired to the caller's callbacks.
 */
@Composable
internal fun PlanRow(store: AppStore, p: SavingsPlanItem, cur: String, onLog: () -> Unit, onDelete: () -> Unit) {
    // For monthly plans, progress is the logged sum over the target, e.g. 1500 logged against 5000
    // gives 0.3f; other plan types get 1f.
    val progress = if (p.type == "monthly") {
        // Sums every store entry whose planId matches this plan, recomputed on each composition.
        val logged = store.savingsEntries.filter { it.planId == p.id }.sumOf { it.amount }
        (logged / p.amount).toFloat()
    } else 1f
    // A status of exactly "completed" adds the gold check and hides the Log action.
    val completed = p.status == "completed"
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${if (p.type == "monthly") tr.common.monthly else tr.common.oneTime} — ${money(p.amount)}",
                    fontSize = 13.sp, fontWeight = FontWeight.Medium,
                )
                if (completed) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(14.dp), tint = accentGold)
                }
            }
            // The due line is shown only for monthly plans that have a date.
            if (p.type == "monthly" && p.nextDueDate != null) {
                Text(tr.savings.next(fmtDate(p.nextDueDate)), color = appTextMuted, fontSize = 11.sp)
            }
            if (p.type == "monthly") {
                Spacer(Modifier.height(4.dp))
                MoneyProgress(progress)
            }
        }
        // Logging is offered only until the plan is completed; Delete stays available in both
        // cases.
        if (!completed) {
            TextButton(onClick = onLog) { Text(tr.savings.log, fontSize = 12.sp) }
        }
        // Keeps a 44dp minimum touch target around the 16dp icon.
        IconButton(
            onClick = onDelete,
            modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp),
        ) {
            Icon(Icons.Outlined.Delete, contentDescription = tr.common.delete, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * Collects a name and a currency; confirm stays disabled until the name has a non-blank character,
 * and the name is trimmed before it is stored.
 */
@Composable
private fun AddAccountDialog(store: AppStore, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var currency by remember { mutableStateOf("BDT") }
    FormDialog(
        tr.savings.newAccount, tr.common.create, enabled = name.isNotBlank(),
        onDismiss = onDismiss,
        onConfirm = { store.addSavingsAccount(name.trim(), currency); onDismiss() },
    ) {
        FormField(name, { name = it }, tr.savings.accountName)
        // Input is uppercased on every change, so typing "usd" stores "USD".
        FormField(currency, { currency = it.uppercase() }, tr.common.currency)
    }
}

/**
 * Builds a plan for the given account. The chosen type decides the amount label, whether a due
 * date is asked for, and whether one is sent to the store.
 */
@Composable
private fun AddPlanDialog(store: AppStore, account: SavingsAccountItem, onDismiss: () -> Unit) {
    // Holds "monthly" or "one_time", the same strings PlanRow compares against.
    var type by remember { mutableStateOf("monthly") }
    var amount by remember { mutableStateOf("") }
    // Starts as today's date in ISO form, e.g. yyyy-MM-dd from LocalDate.toString.
    var nextDue by remember { mutableStateOf(LocalDate.now().toString()) }
    FormDialog(
        tr.savings.newPlanFor(account.name), tr.common.add,
        enabled = amount.toDoubleOrNull() != null, onDismiss = onDismiss,
        onConfirm = {
            store.addSavingsPlan(
                account.id, type, amount.toDouble(),
                if (type == "monthly") nextDue else null,
            )
            onDismiss()
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = type == "monthly", onClick = { type = "monthly" },
                label = { Text(tr.common.monthly) }, modifier = Modifier.heightIn(min = 44.dp),
            )
            FilterChip(
                selected = type == "one_time", onClick = { type = "one_time" },
                label = { Text(tr.common.oneTime) }, modifier = Modifier.heightIn(min = 44.dp),
            )
        }
        // Keeps only digits and dots, so "1,250.5" becomes "1250.5". "1.2.3" passes the filter but
        // fails to parse, which keeps confirm disabled.
        FormField(
            amount, { amount = it.filter { c -> c.isDigit() || c == '.' } },
            if (type == "monthly") tr.savings.monthlyTarget else tr.savings.plannedAmount,
        )
        // The date picker is shown only for monthly plans; one-time plans send null.
        if (type == "monthly") {
            DateField(nextDue, { nextDue = it }, tr.savings.nextDueDate)
        }
    }
}

/**
 * Records one deposit against a plan, with an amount, a date and an optional proof attachment
 * handed to the store as a Uri.
 */
@Composable
private fun LogContributionDialog(store: AppStore, p: SavingsPlanItem, onDismiss: () -> Unit) {
    // Prefilled with the plan's amount through Double.toString, so a 5000 target shows as
    // "5000.0".
    var amount by remember { mutableStateOf(p.amount.toString()) }
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var proof by remember { mutableStateOf<Uri?>(null) }
    FormDialog(
        tr.savings.logContribution, tr.common.save,
        enabled = amount.toDoubleOrNull() != null, onDismiss = onDismiss,
        onConfirm = { store.logContribution(p.id, amount.toDouble(), date, proof); onDismiss() },
    ) {
        // Uses the same digit-and-dot filter as the plan dialog, and confirm is gated on parsing
        // it.
        FormField(amount, { amount = it.filter { c -> c.isDigit() || c == '.' } }, tr.common.amount)
        DateField(date, { date = it }, tr.common.date)
        // Proof may stay null; it is passed to logContribution unchanged.
        AttachmentPicker(proof, { proof = it }, tr.savings.depositAttach)
    }
}
