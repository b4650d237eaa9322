package com.symedex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.categoryLabel
import com.symedex.app.ui.components.ListCard
import com.symedex.app.ui.components.MoneyCard
import com.symedex.app.ui.components.PageHeader
import com.symedex.app.ui.components.PrimaryAction
import com.symedex.app.ui.fmtDate
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.money
import com.symedex.app.ui.num
import com.symedex.app.ui.onboarding.tourTarget
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.accentGold
import com.symedex.app.ui.theme.appTextMuted
import com.symedex.app.ui.theme.expense
import com.symedex.app.ui.theme.success

/** Number of transactions listed under "Recent transactions". */
private const val RECENT_COUNT = 5

/**
 * Home tab: safe to spend, what is owed either way, active bills, the payments due in the next
 * 14 days and the latest transactions. Everything is read from the store on each recomposition.
 */
@Composable
fun OverviewScreen(store: AppStore, onOpenTransactions: () -> Unit = {}, onAdd: () -> Unit = {}) {
    val s = tr
    // Soonest first; overdue items (negative days) lead.
    val due = store.scheduleItems()
    // The store keeps transactions newest first, so the head of the list is the latest.
    val recent = store.transactions.take(RECENT_COUNT)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            PageHeader(s.nav.overview, s.overview.subtitle) {
                PrimaryAction(s.common.addPlus, onAdd)
            }
        }
        // Writes queued on the device while the server could not be reached.
        if (store.pendingCount > 0) {
            item { Text(s.common.pendingSync(num(store.pendingCount)), color = appTextMuted, fontSize = 12.sp) }
        }
        item {
            // The tour's "overview-balance" step spotlights this card.
            Column(Modifier.tourTarget("overview-balance")) {
                StatCard(s.overview.safeToSpend, money(store.safeToSpend()), accent, big = true)
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f)) { StatCard(s.overview.owedToMe, money(store.lentOutBalance), success) }
                Column(Modifier.weight(1f)) { StatCard(s.overview.iOwe, money(store.borrowedBalance), expense) }
            }
        }
        item { StatCard(s.overview.activeBills, num(store.recurringExpenses.size), accentGold) }

        item { SectionLabel(s.overview.dueSoon) }
        if (due.isEmpty()) {
            item { Text(s.overview.nothingDue, color = appTextMuted, fontSize = 13.sp) }
        }
        items(due, key = { it.kind + ":" + it.id }) { item ->
            ListCard(
                headline = item.title,
                sub = fmtDate(item.dueDate) + " · " + (if (item.days == 0) s.common.today else s.common.daysShort(num(item.days))),
                amount = money(item.amount),
                // Bills and loan payments are money going out; a planned saving is not.
                accent = item.kind != "savings_entry",
            )
        }

        item {
            Text(
                s.overview.recent,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenTransactions)
                    .padding(top = 8.dp),
            )
        }
        if (recent.isEmpty()) {
            item { Text(s.overview.noTransactions, color = appTextMuted, fontSize = 13.sp) }
        }
        items(recent, key = { "tx-" + it.id }) { tx ->
            ListCard(
                headline = tx.note.ifBlank { categoryLabel(tx.category) },
                sub = categoryLabel(tx.category) + " · " + fmtDate(tx.date),
                amount = (if (tx.income) "+" else "−") + money(tx.amount),
                // Expenses and money going out render red, like the other lists.
                accent = !tx.income,
            )
        }
    }
}

@Composable
private fun StatCard(label: String, value: String, color: Color, big: Boolean = false) {
    MoneyCard {
        Text(label, color = appTextMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(value, color = color, fontSize = if (big) 30.sp else 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
}
