package com.symedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.LoanItem
import com.symedex.app.ui.components.ConfirmDialog
import com.symedex.app.ui.components.MoneyCard
import com.symedex.app.ui.fmtDate
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.money
import com.symedex.app.ui.theme.appTextMuted

/**
 * One loan's own screen (route loans/{id}): the loan as the store holds it, with the same actions
 * as its card in the loans list, and links on to the loans list and the transactions.
 */
@Composable
fun ChitDetailScreen(
    store: AppStore,
    chitId: String,
    onBack: () -> Unit,
    onLogSlot: () -> Unit,
    onLogTransaction: () -> Unit,
    onEdit: () -> Unit,
) {
    // Same staging as the loans list: a non-null value opens the matching dialog.
    val payingLoan = remember { mutableStateOf<LoanItem?>(null) }
    val reschedule = remember { mutableStateOf<LoanItem?>(null) }
    val deleteLoan = remember { mutableStateOf<LoanItem?>(null) }

    payingLoan.value?.let { loan -> PaymentDialog(store, loan) { payingLoan.value = null } }
    reschedule.value?.let { loan ->
        RescheduleDialog(
            currentDate = loan.due,
            onReschedule = { newDate -> store.rescheduleLoan(loan.id, newDate) },
            dismiss = { reschedule.value = null },
        )
    }
    // onEdit asks the store to edit this loan; what a loan lets you change after it is added is
    // its due date, so the request opens the reschedule form, and closing it clears the request.
    store.loans.firstOrNull { it.id == chitId && it.id == store.editLoanId }?.let { loan ->
        RescheduleDialog(
            currentDate = loan.due,
            onReschedule = { newDate -> store.rescheduleLoan(loan.id, newDate) },
            dismiss = { store.editLoanId = null },
        )
    }
    deleteLoan.value?.let { loan ->
        ConfirmDialog(
            title = tr.loans.deleteTitle(loan.person),
            body = tr.loans.deleteBody,
            // The loan is gone once deleted, so its screen closes with it.
            onConfirm = { store.deleteLoan(loan.id); onBack() },
            onDismiss = { deleteLoan.value = null },
        )
    }

    // Looked up on each recomposition, so payments and reschedules show as soon as the store has
    // them.
    val loan = store.loans.firstOrNull { it.id == chitId }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (loan == null) {
            // Unknown id, or a loan deleted elsewhere.
            item { Text(tr.loans.emptyTitle, color = appTextMuted, fontSize = 13.sp) }
            item { TextButton(onClick = onBack) { Text(tr.nav.loans) } }
            return@LazyColumn
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(loan.person, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = onEdit) {
                    Icon(Icons.Outlined.Edit, tr.common.editItem(loan.person), tint = appTextMuted)
                }
            }
        }
        item {
            // Share of the loan already repaid; 0 when the total is zero.
            val paid = if (loan.total == 0.0) 0f else ((loan.total - loan.remaining) / loan.total).toFloat()
            MoneyCard {
                LoansScreenMoneyCardContent(
                    store = store,
                    loan = loan,
                    paid = paid,
                    paying = payingLoan,
                    rescheduling = reschedule,
                    deleting = deleteLoan,
                    // Already on this loan's screen.
                    onOpen = {},
                )
            }
        }
        item {
            MoneyCard {
                DetailLine(if (loan.given) tr.loans.given else tr.loans.taken, if (loan.settled) tr.loans.settled else tr.loans.active)
                DetailLine(tr.common.amount, money(loan.total))
                DetailLine(tr.loans.remainingLabel(""), money(loan.remaining))
                DetailLine(tr.loans.dueDate, fmtDate(loan.due))
                // How the loan moved money when it was added.
                val funding = when (loan.funding) {
                    "purchase" -> tr.loans.purchase
                    "opening" -> tr.loans.opening
                    else -> if (loan.given) tr.loans.cashGiven else tr.loans.cashInHand
                }
                DetailLine(if (loan.given) tr.loans.howGiven else tr.loans.howReceived, funding)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onLogTransaction) { Text(tr.nav.transactions) }
                TextButton(onClick = onLogSlot) { Text(tr.nav.loans) }
            }
        }
    }
}

/** One label / value line of the loan's details. */
@Composable
private fun DetailLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label.trim(), color = appTextMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
    Spacer(Modifier.height(6.dp))
}
