/*
 * Renders the body of one savings account card inside a column. It shows a header row with the
 * account name, the balance the store computes for that account (formatted by money), and a delete
 * button. Below that comes either a no-plans message or one PlanRow per plan, and then an add-plan
 * button. None of these buttons changes data directly. Each one writes the tapped account or plan
 * into one of four caller-supplied MutableState holders, so what a tap leads to depends on whoever
 * reads those holders.
 */
package com.symedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.SavingsAccountItem
import com.symedex.app.ui.SavingsPlanItem
import com.symedex.app.ui.components.OutlineAction
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.money
import com.symedex.app.ui.theme.appTextMuted

@Composable
internal fun ColumnScope.SavingsAccountCardContent(
    plans: List<SavingsPlanItem>,
    account: SavingsAccountItem,
    store: AppStore,
    deletingAccount: MutableState<SavingsAccountItem?>,
    entryDialogFor: MutableState<SavingsPlanItem?>,
    deletingPlan: MutableState<SavingsPlanItem?>,
    planDialogFor: MutableState<SavingsAccountItem?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the row width the icon button leaves free, which
        // pushes the button to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = account.name, color = appTextMuted, fontSize = 14.sp)
            // The balance is fetched from the store by account id each time this recomposes,
            // instead of being read from the account item.
            Text(
                text = money(store.savingsBalance(account.id)),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // 44dp minimum keeps the touch target usable
        IconButton(
            onClick = { deletingAccount.value = account },
            modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp),
        ) {
            // The account name doubles as the accessibility description of the delete icon.
            Icon(imageVector = Icons.Default.Delete, contentDescription = account.name)
        }
    }
    Spacer(Modifier.height(8.dp))
    if (plans.isEmpty()) {
        Text(text = tr.savings.noPlans, color = appTextMuted, fontSize = 12.sp)
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each row gets its own action objects, each capturing that row's plan, so logging or
            // deleting targets the right plan. Every row shares the account's currency.
            plans.forEach { plan ->
                PlanRow(
                    store = store,
                    p = plan,
                    cur = account.currency,
                    onLog = OpenPlanEntryAction(plan, entryDialogFor),
                    onDelete = DeletePlanAction(plan, deletingPlan),
                )
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    // This stores the account, not a plan, in planDialogFor.
    OutlineAction(
        text = tr.savings.addPlan,
        onClick = OpenPlanDialogAction(account, planDialogFor),
        modifier = Modifier.fillMaxWidth(),
    )
}
