/*
 * Lays out one loan's card: a header row of name, due line, status and action icons, then a
 * progress bar, the remaining and total amounts, and, for unsettled loans, two action buttons. The
 * settled flag decides most of what appears: it hides the void, reminder, payment and reschedule
 * controls and sets the chip's text and colour. Void and reminder go straight to the store, while
 * delete, payment and reschedule are passed back through the caller's states.
 */
package com.symedex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.symedex.app.ui.AppStore
import com.symedex.app.ui.LoanItem
import com.symedex.app.ui.components.MoneyProgress
import com.symedex.app.ui.components.OutlineAction
import com.symedex.app.ui.components.PrimaryAction
import com.symedex.app.ui.components.StatusChip
import com.symedex.app.ui.components.ViewAttachmentButton
import com.symedex.app.ui.fmtDate
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.money
import com.symedex.app.ui.theme.accentGold
import com.symedex.app.ui.theme.appTextMuted

/**
 * Card body for one loan, stacked into the caller's column. Payment, reschedule and delete only
 * store this loan in the matching state and never act on it here. Tapping the name and due line
 * opens the loan's own screen through onOpen.
 */
@Composable
internal fun ColumnScope.LoansScreenMoneyCardContent(
    store: AppStore,
    loan: LoanItem,
    paid: Float,
    paying: MutableState<LoanItem?>,
    rescheduling: MutableState<LoanItem?>,
    deleting: MutableState<LoanItem?>,
    onOpen: (String) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // Only this name-and-due column is clickable, and its weight of 1 takes the row's spare
        // width so the chip and icons sit at the right edge.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f).clickable(onClickLabel = loan.person) { onOpen(loan.id) }) {
            Text(loan.person, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            val duePart = tr.loans.due(fmtDate(loan.due))
            // The due line gets a note on how the loan was funded, if known
            val fundingPart = when (loan.funding) {
                "opening" -> tr.loans.owedBeforeTracking
                "purchase" -> tr.loans.boughtOnCredit
                else -> ""
            }
            // The funding note is appended with no separator, and any other funding value leaves
            // just the due text.
            Text(duePart + fundingPart, fontSize = 11.sp, color = appTextMuted)
        }
        // Gold marks a settled loan and muted text an active one.
        StatusChip(if (loan.settled) tr.loans.settled else tr.loans.active, if (loan.settled) accentGold else appTextMuted)
        // The attachment button appears only when the loan has a proof path.
        if (loan.proofPath != null) {
            ViewAttachmentButton("receipts", loan.proofPath)
        }
        // Only unsettled money-out loans can be voided
        if (loan.given && !loan.settled) {
            // Voiding calls the store at once, with no confirmation state as delete has, and the
            // 48dp minimum keeps the touch target full size around the 20dp icon.
            IconButton(onClick = { store.voidLoan(loan.id) }, modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)) {
                Icon(Icons.Default.MoneyOff, loan.person, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(20.dp))
            }
        }
        // The store sends the reminder only where an email is on file for the loan's person, and
        // otherwise says that none is.
        if (!loan.settled) {
            IconButton(onClick = { store.sendReminder(loan.id) }, modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)) {
                // The icon's description names the person the reminder goes to.
                Icon(Icons.Outlined.Email, tr.loans.sendReminderTo(loan.person), tint = appTextMuted, modifier = Modifier.size(20.dp))
            }
        }
        // Delete is offered for every loan, settled or not, and DeleteLoanClick is called during
        // composition so that its result becomes the click handler.
        IconButton(onClick = DeleteLoanClick(loan, deleting), modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)) { DeleteLoanIcon(loan)() }
    }
    // The bar shows the paid value exactly as the caller computed it.
    MoneyProgress(paid)
    Spacer(Modifier.height(9.dp))
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // SpaceBetween puts the remaining amount on the left and the total on the right.
        Text(tr.loans.remaining(money(loan.remaining)), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(tr.loans.ofTotal(money(loan.total)), color = appTextMuted, fontSize = 12.sp)
    }
    // Settled loans end at the amounts row, with no payment or reschedule buttons.
    if (!loan.settled) {
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Equal weights split the row evenly between the two buttons.
            PrimaryAction(tr.loans.recordPayment, PayLoanClick(loan, paying), Modifier.weight(1f))
            OutlineAction(tr.common.reschedule, RescheduleLoanClick(loan, rescheduling), Modifier.weight(1f))
        }
    }
}
