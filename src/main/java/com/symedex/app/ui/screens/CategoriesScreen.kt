/*
 * Shows the categories in two sections, expenses and then incomes, with add, edit and delete
 * controlled by three remembered state values in CategoriesScreen. The add button and each row's
 * edit icon set editing and open CategoryDialog, whose close callback resets both values. The
 * delete icon stores the row in deleting, which keeps ConfirmDialog shown. CategoryRow only raises
 * callbacks, so every change goes through AppStore.
 */
package com.symedex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.CategoryItem
import com.symedex.app.ui.categoryLabel
import com.symedex.app.ui.components.CategoryDialog
import com.symedex.app.ui.components.ConfirmDialog
import com.symedex.app.ui.components.MoneyCard
import com.symedex.app.ui.components.PageHeader
import com.symedex.app.ui.components.PrimaryAction
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.appTextMuted

@Composable
fun CategoriesScreen(store: AppStore) {
    // Visibility is kept apart from editing, so dialog true with editing null means the dialog is
    // adding a new category.
    var dialog by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<CategoryItem?>(null) }
    var deleting by remember { mutableStateOf<CategoryItem?>(null) }

    // Resetting editing on close stops a later add from opening with the last edited category.
    if (dialog) CategoryDialog(store, editing) { dialog = false; editing = null }
    // The captured category supplies both the title and the id passed to deleteCategory. While
    // deleting is non-null the dialog stays composed, and only onDismiss clears it in this code.
    deleting?.let {
        ConfirmDialog(
            title = tr.common.deleteTitle(categoryLabel(it.name)),
            body = tr.categories.deleteBody,
            onConfirm = { store.deleteCategory(it.id) },
            onDismiss = { deleting = null },
        )
    }

    // Types are matched as exact strings, so a category whose type is neither "expense" nor
    // "income" shows in no section. Both lists are refiltered from store.categories on every
    // recomposition.
    val expenses = store.categories.filter { it.type == "expense" }
    val incomes = store.categories.filter { it.type == "income" }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            PageHeader(tr.nav.categories, tr.categories.subtitle) {
                // Clearing editing before opening makes the dialog start blank for a new category.
                PrimaryAction(tr.common.addPlus, { editing = null; dialog = true })
            }
        }

        // Expense categories first, then income categories.
        item { CategorySectionHeader(tr.transactions.expenses) }
        // The placeholder is its own item so that the section header still shows when the list is
        // empty.
        if (expenses.isEmpty()) item { EmptyLine(tr.categories.empty) }
        // Keying by id keeps each row's identity when the list changes. Both sections share one
        // LazyColumn, so ids must be unique across expenses and incomes, or Compose rejects the
        // duplicate key.
        items(expenses, key = { it.id }) { category ->
            CategoryRow(category, onEdit = { editing = category; dialog = true }, onDelete = { deleting = category })
        }

        item { CategorySectionHeader(tr.transactions.incomes) }
        if (incomes.isEmpty()) item { EmptyLine(tr.categories.empty) }
        items(incomes, key = { it.id }) { category ->
            CategoryRow(category, onEdit = { editing = category; dialog = true }, onDelete = { deleting = category })
        }
    }
}

@Composable
private fun CategorySectionHeader(text: String) {
    Text(text, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = appTextMuted)
}

/** Placeholder line under a section header whose list is empty. */
@Composable
private fun EmptyLine(text: String) {
    Text(text, color = appTextMuted, fontSize = 13.sp)
}

@Composable
private fun CategoryRow(item: CategoryItem, onEdit: () -> Unit, onDelete: () -> Unit) {
    MoneyCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the muted text colour when the stored colour can't be parsed.
            val dot = runCatching {
                // A null colour uses the fixed hex default. parseColor throws on a malformed
                // string, and runCatching turns that failure into appTextMuted.
                Color(android.graphics.Color.parseColor(item.color ?: "#6B7280"))
            }.getOrDefault(appTextMuted)
            // A 12 dp circle is filled with the parsed or fallback colour.
            Box(Modifier.size(12.dp).background(dot, CircleShape))
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the name all the remaining width, which pushes the two icon buttons
            // to the row's end.
            Text(
                categoryLabel(item.name),
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // sizeIn keeps each icon button at least 44 by 44 dp, so the touch target stays that
            // size.
            IconButton(onClick = onEdit, modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp)) {
                Icon(
                    Icons.Outlined.Edit,
                    contentDescription = tr.common.editItem(categoryLabel(item.name)),
                    tint = appTextMuted,
                )
            }
            IconButton(onClick = onDelete, modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp)) {
                Icon(
                    Icons.Outlined.Delete,
                    contentDescription = tr.common.deleteItem(categoryLabel(item.name)),
                    tint = appTextMuted,
                )
            }
        }
    }
}
