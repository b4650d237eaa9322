/*
 * Renders the budgets screen: a list of budget cards, plus the create, edit and delete dialogs,
 * all backed by an AppStore. BudgetsScreen keeps three pieces of dialog state. Setting one shows
 * the matching dialog, and that dialog's onDismiss clears it again. Each card works out a
 * spent-to-target ratio, which picks the colour, fills the progress bar and sets the percentage
 * text. BudgetDialog seeds its form from the budget being edited, or from defaults for a new one,
 * and its save calls addBudget or updateBudget on the store before dismissing. MonthStepper is a
 * stateless month picker that reports the previous or next month to its caller.
 */
package com.symedex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.BudgetItem
import com.symedex.app.ui.categoryLabel
import com.symedex.app.ui.components.BinIcon
import com.symedex.app.ui.components.CategoryDot
import com.symedex.app.ui.components.CategoryPicker
import com.symedex.app.ui.components.ConfirmDialog
import com.symedex.app.ui.components.FormDialog
import com.symedex.app.ui.components.FormField
import com.symedex.app.ui.components.NextMonthIcon
import com.symedex.app.ui.components.PreviousMonthIcon
import com.symedex.app.ui.fmtMonth
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.accent
import com.symedex.app.ui.theme.appBorder
import com.symedex.app.ui.theme.appSurface
import com.symedex.app.ui.theme.appTextMuted
import com.symedex.app.ui.theme.budgetMid
import com.symedex.app.ui.theme.danger
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Screen entry point. Every list and mutation goes through the given store, and dialog visibility
 * lives only in the local remembered state below.
 */
@Composable
fun BudgetsScreen(store: AppStore) {
    var showCreateDialog by remember { mutableStateOf(false) }
    // A non-null value opens the delete confirmation for that budget. It goes back to null only
    // through the dialog's onDismiss.
    var deleteItem by remember { mutableStateOf<BudgetItem?>(null) }
    var editItem by remember { mutableStateOf<BudgetItem?>(null) }

    // The create and edit flows share BudgetDialog. A null item means create mode.
    if (showCreateDialog) {
        BudgetDialog(store = store, item = null, onDismiss = { showCreateDialog = false })
    }
    editItem?.let { item ->
        BudgetDialog(store = store, item = item, onDismiss = { editItem = null })
    }
    // The dialog title includes the category label, so the user can see which budget will be
    // removed.
    deleteItem?.let { budget ->
        ConfirmDialog(
            title = tr.budgets.deleteTitle(categoryLabel(budget.category)),
            body = tr.budgets.deleteBody,
            onConfirm = { store.deleteBudget(budget.id) },
            onDismiss = { deleteItem = null },
        )
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header row stays in place even when the list is empty, so the add button is always
        // reachable.
        item {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tr.budgets.heading,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                OutlinedButton(
                    onClick = { showCreateDialog = true },
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.heightIn(min = 44.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = accent),
                ) { Text("+ " + tr.budgets.add) }
            }
        }

        // The empty-state message is added as an extra item only when there are no budgets. It
        // does not replace the header.
        if (store.budgets.isEmpty()) {
            item {
                Text(
                    tr.budgets.empty,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }

        // Keys come from budget ids, so ids must be unique within the list. Lazy lists reject
        // duplicate keys. A target of zero or below gives a ratio of 0.0 rather than a division by
        // zero. Example: spent 75, target 100 gives 0.75.
        items(store.budgets, key = { it.id }) { budget ->
            val pct = if (budget.target > 0) budget.spent / budget.target else 0.0
            // Colour thresholds are checked from the top. A ratio of 0.95 or more is danger, 0.7
            // up to 0.95 is budgetMid, and anything lower is accent. For example, 0.75 gives
            // budgetMid and exactly 0.95 gives danger.
            val color = when {
                pct >= 0.95 -> danger
                pct >= 0.7 -> budgetMid
                else -> accent
            }
            val deleteLabel = tr.budgets.deleteBudget
            // Merging descendants lets accessibility services read the card's texts as one node.
            Card(
                Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {},
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                Column(Modifier.padding(16.dp)) {
                    Row {
                        // Only the dot and the category label open the edit dialog, not the whole
                        // card.
                        Row(
                            Modifier.clickable(role = Role.Button) { editItem = budget },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CategoryDot(category = budget.category)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                categoryLabel(budget.category),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 15.sp,
                            )
                        }
                        Spacer(Modifier.weight(1f))
                        Text(
                            monthLabel(budget.startDate),
                            color = appTextMuted,
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.width(4.dp))
                        // Delete opens the confirmation dialog instead of calling the store
                        // directly.
                        IconButton(
                            onClick = { deleteItem = budget },
                            modifier = Modifier.semantics { contentDescription = deleteLabel },
                        ) { BinIcon(tint = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The bar is clamped to 0..1, so an overspent budget shows a full bar. A ratio
                    // of 1.3 draws as 1.0.
                    LinearProgressIndicator(
                        progress = { pct.coerceIn(0.0, 1.0).toFloat() },
                        modifier = Modifier.fillMaxWidth().height(6.dp),
                        color = color,
                        trackColor = MaterialTheme.colorScheme.outline,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row {
                        // Both amounts are formatted to two decimals using the default locale.
                        Text(
                            tr.budgets.spentOf("%.2f".format(budget.spent), "%.2f".format(budget.target)),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // The percentage is clamped to 0..999 and then rounded. A ratio of 1.304
                        // shows 130, and a ratio of 12 shows 999.
                        Text(
                            tr.budgets.percentUsed((pct * 100).coerceIn(0.0, 999.0).roundToInt()),
                            color = color,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

// Month of a budget's start date, or the raw value when it can't be parsed.
private fun monthLabel(startDate: String): String {
    // Only the first ten characters, the ISO date part, are parsed, so a longer date-time string
    // still works. If parsing fails, the raw string is shown.
    val date = runCatching { LocalDate.parse(startDate.take(10)) }.getOrNull() ?: return startDate
    return fmtMonth(date)
}

/**
 * One form serves both create and edit. Its state is remembered without keys, so it is seeded once
 * per time the dialog enters composition.
 */
@Composable
private fun BudgetDialog(
    store: AppStore,
    item: BudgetItem?,
    onDismiss: () -> Unit,
) {
    var categoryId by remember { mutableStateOf(item?.categoryId) }
    // Whole targets are shown without a trailing ".0", so 250.0 becomes "250" and 12.5 stays
    // "12.5". A new budget starts empty.
    var targetText by remember {
        mutableStateOf(
            item?.let { if (it.target % 1.0 == 0.0) it.target.toLong().toString() else it.target.toString() } ?: ""
        )
    }
    // The month is normalised to day 1. If there is no item, or its start date can't be parsed, it
    // falls back to the current month.
    var month by remember {
        mutableStateOf(
            item?.let { runCatching { LocalDate.parse(it.startDate.take(10)).withDayOfMonth(1) }.getOrNull() }
                ?: LocalDate.now().withDayOfMonth(1)
        )
    }
    // Monthly repeat defaults to on for a new budget.
    var repeat by remember { mutableStateOf(item?.repeatMonthly ?: true) }
    // This flag is only offered and sent when editing, and it starts at "this month only".
    var applyToFuture by remember { mutableStateOf(false) }

    val amount = targetText.toDoubleOrNull()
    val canSave = categoryId != null && amount != null && amount > 0

    FormDialog(
        title = if (item == null) tr.budgets.newTitle else tr.budgets.editTitle,
        saveLabel = if (item == null) tr.common.create else tr.common.save,
        canSave = canSave,
        onDismiss = onDismiss,
        onSave = {
            if (item == null) {
                store.addBudget(categoryId!!, targetText.toDouble(), month, repeat)
            } else {
                // The edit keeps the original id and passes along the choice of this month only or
                // future months too.
                store.updateBudget(item.id, categoryId!!, targetText.toDouble(), month, repeat, applyToFuture)
            }
            onDismiss()
        },
    ) {
        // Only expense categories can be picked for a budget.
        CategoryPicker(
            store = store,
            type = "expense",
            selected = categoryId,
            onSelect = { categoryId = it },
        )
        FormField(
            value = targetText,
            onChange = { v -> targetText = v.filter { it.isDigit() || it == '.' } },
            label = tr.budgets.target,
        )
        // The stepper changes only local state. Nothing reaches the store until save.
        MonthStepper(month = month, onChange = { month = it })
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr.budgets.repeatMonthly,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            Switch(
                checked = repeat,
                onCheckedChange = { repeat = it },
                colors = SwitchDefaults.colors(checkedTrackColor = accent),
            )
        }
        // The scope choice appears only for an existing budget.
        if (item != null) {
            Text(tr.budgets.applyTo, color = appTextMuted, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips act as a radio pair over a single boolean, so exactly one is
                // always selected.
                FilterChip(
                    selected = !applyToFuture,
                    onClick = { applyToFuture = false },
                    label = { Text(tr.budgets.thisMonthOnly) },
                    modifier = Modifier.heightIn(min = 44.dp),
                )
                FilterChip(
                    selected = applyToFuture,
                    onClick = { applyToFuture = true },
                    label = { Text(tr.budgets.applyToFuture) },
                    modifier = Modifier.heightIn(min = 44.dp),
                )
            }
        }
    }
}

/**
 * Stateless, with the caller owning the month. Each tap moves one calendar month. Because dialog
 * months are on day 1, stepping never has to clamp the day.
 */
@Composable
fun MonthStepper(month: LocalDate, onChange: (LocalDate) -> Unit) {
    val label = fmtMonth(month)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .background(appSurface, RoundedCornerShape(10.dp))
            .border(1.dp, appBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The earlier month is reported through onChange. The label updates only when the caller
        // passes the new value back in.
        IconButton(onClick = { onChange(month.minusMonths(1)) }) { PreviousMonthIcon() }
        Text(label, color = accent, fontSize = 13.sp)
        IconButton(onClick = { onChange(month.plusMonths(1)) }) { NextMonthIcon() }
    }
}
