/*
 * Shows the active wishlist items in a scrolling list and runs three dialogs from it: adding an
 * item, recording a purchase and confirming a deletion. Screen-level state decides which dialog is
 * open. The top button sets the add flag, and the purchase and delete targets live in state
 * holders that are handed to the row content. Each dialog keeps its form input in its own
 * remembered state. On confirm it passes the parsed values to the store and then dismisses itself.
 * Priority is kept as one of three fixed English words and is only translated for display.
 */
package com.symedex.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.symedex.app.ui.AppStore
import com.symedex.app.ui.WishlistItem
import com.symedex.app.ui.components.AttachmentPicker
import com.symedex.app.ui.components.CategoryPicker
import com.symedex.app.ui.components.ConfirmDialog
import com.symedex.app.ui.components.DateField
import com.symedex.app.ui.components.FormDialog
import com.symedex.app.ui.components.FormField
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.theme.appTextMuted
import java.time.LocalDate

@Composable
fun WishlistScreen(store: AppStore) {
    var showAddDialog by remember { mutableStateOf(false) }
    // The item cards stage their choices straight into these holders.
    val purchaseTargetState = remember { mutableStateOf<WishlistItem?>(null) }
    var purchaseTarget by purchaseTargetState
    // A non-null value here keeps the confirm dialog on screen. Its dismiss callback clears it
    // back to null.
    val deleteTargetState = remember { mutableStateOf<WishlistItem?>(null) }
    var deleteTarget by deleteTargetState

    if (showAddDialog) WishlistDialog(store, onDismiss = { showAddDialog = false })
    // The purchase dialog stays composed while a target is set, and closing it clears the target.
    purchaseTarget?.let { PurchaseDialog(store, it, onDismiss = { purchaseTarget = null }) }
    deleteTarget?.let { item ->
        ConfirmDialog(
            title = tr.common.deleteTitle(item.title),
            text = tr.common.cantUndo,
            onConfirm = { store.deleteWishlist(item.id) },
            onDismiss = { deleteTarget = null },
        )
    }

    // Inactive items are left out. The filter runs again on each recomposition, so the rows follow
    // whatever the store's wishlist holds at that moment.
    val items = store.wishlist.filter { it.active }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The add button is always the first row, including when the list is empty.
        item {
            Button(onClick = { showAddDialog = true }, modifier = Modifier.fillMaxWidth()) {
                Text(tr.wishlist.addTitle)
            }
        }
        // The empty message only appears when no active items remain, and it shows below the
        // button.
        if (items.isEmpty()) item { Text(tr.wishlist.empty, color = appTextMuted) }
        // Rows are keyed by id, so ids must be unique within the list. Compose rejects duplicate
        // keys in a LazyColumn.
        // Each card shows the item's image, target date, priority and cost, with its delete and
        // purchase actions.
        items(
            items.size,
            key = WishlistItemsKey({ it.id }, items),
            contentType = WishlistItemsContentType(WishlistItemsDefaultKey, items),
            itemContent = wishlistItemsContent(items, deleteTargetState, purchaseTargetState),
        )
    }
}

@Composable
private fun WishlistDialog(store: AppStore, onDismiss: () -> Unit) {
    // These fields are remembered inside the dialog, so they start fresh each time the dialog is
    // reopened. Priority starts at "Medium".
    var title by remember { mutableStateOf("") }
    var cost by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf("Medium") }
    var imageUri by remember { mutableStateOf<Uri?>(null) }

    FormDialog(
        title = tr.wishlist.addTitle,
        confirmLabel = tr.common.save,
        confirmEnabled = title.isNotBlank() && cost.toDoubleOrNull() != null,
        onDismiss = onDismiss,
        onConfirm = {
            store.addWishlist(title, cost.toDouble(), priority, imageUri)
            onDismiss()
        },
    ) {
        FormField(title, { title = it }, tr.common.title)
        // Keep only digits and the decimal point.
        FormField(cost, { cost = it.filter { ch -> ch.isDigit() || ch == '.' } }, tr.wishlist.estimatedCost)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // A chip is selected by comparing against the raw English value, and its label goes
            // through priorityLabel.
            listOf("Low", "Medium", "High").forEach { option ->
                FilterChip(
                    selected = priority == option,
                    onClick = { priority = option },
                    label = { Text(priorityLabel(option)) },
                    modifier = Modifier.heightIn(min = 44.dp),
                )
            }
        }
        AttachmentPicker(imageUri, { imageUri = it }, tr.wishlist.imageAttach)
    }
}

@Composable
private fun PurchaseDialog(store: AppStore, item: WishlistItem, onDismiss: () -> Unit) {
    // The amount is prefilled from the item's cost text, so a cost of 25.0 shows "25.0". The date
    // starts as today in the yyyy-MM-dd form of LocalDate.toString, and a null category means none
    // was picked.
    var amount by remember { mutableStateOf(item.cost.toString()) }
    var category by remember { mutableStateOf<String?>(null) }
    var date by remember { mutableStateOf(LocalDate.now().toString()) }

    // Confirm needs an amount that parses and is zero or more. An empty field keeps it disabled,
    // and the filter strips '-' so a negative value cannot be typed.
    FormDialog(
        title = tr.wishlist.purchasedTitle(item.title),
        confirmLabel = tr.wishlist.confirmPurchase,
        confirmEnabled = amount.toDoubleOrNull()?.let { it >= 0 } == true,
        onDismiss = onDismiss,
        onConfirm = {
            store.purchaseWishlistItem(item.id, amount.toDouble(), category, date)
            onDismiss()
        },
    ) {
        Text(
            tr.wishlist.purchaseHint,
            color = appTextMuted, fontSize = 12.sp,
        )
        FormField(amount, { amount = it.filter { ch -> ch.isDigit() || ch == '.' } }, tr.wishlist.amountPaid)
        // Only categories of the "expense" kind are offered.
        CategoryPicker(store, "expense", category, { category = it }, tr.common.categoryOptional)
        DateField(date, { date = it }, tr.common.date)
    }
}

/**
 * The three known priority words map to translated labels, and any other value is shown unchanged.
 */
@Composable
internal fun priorityLabel(value: String): String = when (value) {
    "Low" -> tr.wishlist.low
    "Medium" -> tr.wishlist.medium
    "High" -> tr.wishlist.high
    else -> value
}
