/*
 * Renders the controls of a transactions filter and writes every choice straight into MutableState
 * objects that the caller owns, so the caller recomposes with the new values. No filtering happens
 * here. The visible list and both totals arrive already computed and are only shown in the summary
 * line. The period choice decides which sub-control appears: a month stepper, two date fields, or
 * nothing. The type choice also resets the category, because the category picker depends on the
 * type.
 */
package com.symedex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.symedex.app.ui.AppStore
import com.symedex.app.ui.TransactionItem
import com.symedex.app.ui.components.CategoryPicker
import com.symedex.app.ui.components.DateField
import com.symedex.app.ui.components.FormField
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.money
import com.symedex.app.ui.num
import com.symedex.app.ui.theme.appTextMuted

import java.time.LocalDate

// Content of the transactions filter card: period, type, optional extra filters and the totals line.
@Composable
internal fun ColumnScope.TransactionsFilterContent(
    store: AppStore,
    visible: List<TransactionItem>,
    incomeTotal: Double,
    expenseTotal: Double,
    periodState: MutableState<String>,
    monthState: MutableState<LocalDate>,
    rangeFromState: MutableState<String>,
    rangeToState: MutableState<String>,
    typeState: MutableState<String>,
    categoryIdState: MutableState<String?>,
    moreFiltersState: MutableState<Boolean>,
    searchState: MutableState<String>,
    sortState: MutableState<String>,
) {
    // Each chip only writes its key ("month", "range" or "all") into periodState, and the branch
    // below reads that same string to pick the sub-control. The tr strings supply only the labels.
    Row(Modifier, Arrangement.spacedBy(7.dp), Alignment.Top) { listOf("month" to tr.tx.month, "range" to tr.tx.range, "all" to tr.tx.allTime).forEach { p ->
        FilterChip(
            selected = periodState.value == p.first,
            onClick = { periodState.value = p.first },
            label = { Text(p.second) },
            modifier = Modifier.heightIn(min = 44.dp),
        )
    } }
    Spacer(Modifier.height(8.dp))
    val pe = periodState.value
    // Only "month" and "range" get extra inputs. For "all", or any other key in periodState,
    // nothing is drawn between the two spacers.
    if (pe == "month") MonthStepper(monthState.value, { monthState.value = it }) else if (pe == "range") Row(
        Modifier,
        Arrangement.spacedBy(8.dp),
        Alignment.Top,
    ) {
        // Both date fields take weight 1f, so they split the row width equally. They hold raw
        // strings, and nothing here parses them or checks that from comes before to.
        DateField(
            rangeFromState.value,
            { rangeFromState.value = it },
            tr.tx.from,
            Modifier.weight(1f)
        )
        DateField(
            rangeToState.value,
            { rangeToState.value = it },
            tr.tx.to,
            Modifier.weight(1f)
        )
    }
    Spacer(Modifier.height(8.dp))
    // The "loan" type can be selected, but the extra-filters block treats it like "all" and shows
    // no category picker for it.
    Row(Modifier, Arrangement.spacedBy(7.dp), Alignment.Top) { listOf("all" to tr.common.all, "expense" to tr.common.expense, "income" to tr.common.income, "loan" to tr.tx.loans).forEach { t ->
        FilterChip(
            selected = typeState.value == t.first,
            onClick = {
                typeState.value = t.first
                // A new type invalidates the chosen category
                categoryIdState.value = null
            },
            label = { Text(t.second) },
            modifier = Modifier.heightIn(min = 44.dp),
        )
    } }
    // This label names the action the next click will perform and is used as the row's
    // accessibility click label. The visible text always stays moreFiltersLabel.
    val moreLabel =
        if (moreFiltersState.value) tr.tx.hideFilters else tr.tx.moreFilters
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(
                onClickLabel = moreLabel,
                onClick = { moreFiltersState.value = !moreFiltersState.value }),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        // The icon has a null content description because the clickable row already describes the
        // action through onClickLabel.
        Icon(
            if (moreFiltersState.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
            null,
            tint = appTextMuted
        )
        Spacer(Modifier.width(6.dp))
        Text(
            tr.tx.moreFiltersLabel,
            color = appTextMuted,
            fontSize = 13.sp
        )
    }
    // Collapsing only hides these controls. The category, search and sort values stay in their
    // states unchanged.
    if (moreFiltersState.value) {
        // The picker is given typeState.value as its type, so it only appears for "income" or
        // "expense". For "all" or "loan", the pickType hint is shown instead.
        if (typeState.value == "income" || typeState.value == "expense") {
            CategoryPicker(
                store,
                typeState.value,
                categoryIdState.value,
                { categoryIdState.value = it },
                tr.common.category,
            )
            // This button shows only while a category is set. Pressing it nulls the category, the
            // same reset that a type change performs.
            if (categoryIdState.value != null) TextButton(
                { categoryIdState.value = null },
                content = { Text("Clear") }
            )
        } else Text(
            tr.tx.pickType,
            color = appTextMuted,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(6.dp))
        FormField(searchState.value, { searchState.value = it }, tr.tx.search)
        Spacer(Modifier.height(8.dp))
        // The sort chips write "created_at" or "date" as-is. If sortState holds any other string,
        // neither chip appears selected.
        Row(Modifier, Arrangement.spacedBy(7.dp), Alignment.Top) {
            FilterChip(
                selected = sortState.value == "created_at",
                onClick = { sortState.value = "created_at" },
                label = { Text("Created") },
                modifier = Modifier.heightIn(min = 44.dp),
            )
            FilterChip(
                selected = sortState.value == "date",
                onClick = { sortState.value = "date" },
                label = { Text("Date") },
                modifier = Modifier.heightIn(min = 44.dp),
            )
        }
    }
    Spacer(Modifier.height(6.dp))
    // The count and the two totals describe what the caller passed in. They are formatted with num
    // and money, not recomputed from visible.
    Text(
        tr.tx.summary(
            num(visible.size),
            money(incomeTotal),
            money(expenseTotal)
        ), color = appTextMuted, fontSize = 12.sp
    )
}
