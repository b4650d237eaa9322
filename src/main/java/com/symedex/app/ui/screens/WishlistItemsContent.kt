/*
 * Builds the per-index item content for a lazy wishlist list: each index is looked up in items and
 * drawn as a card with an optional image, title, target date, priority chip, delete button, cost
 * and a mark-purchased action. The two buttons do not change the list themselves; each writes its
 * item into the deleting or purchasing state it was given, and any follow-up rests with code that
 * reads those states. Indices passed to the returned lambda must be within the bounds of items,
 * since items[index] is read directly.
 */
package com.symedex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.symedex.app.ui.WishlistItem
import com.symedex.app.ui.components.MoneyCard
import com.symedex.app.ui.components.OutlineAction
import com.symedex.app.ui.components.SignedImage
import com.symedex.app.ui.components.StatusChip
import com.symedex.app.ui.fmtDate
import com.symedex.app.ui.i18n.tr
import com.symedex.app.ui.money
import com.symedex.app.ui.theme.appTextMuted
import com.symedex.app.ui.theme.expense
import com.symedex.app.ui.theme.warning

// Row content for the wishlist list: one card per item with delete and purchase actions.
internal fun wishlistItemsContent(
    items: List<WishlistItem>,
    deleting: MutableState<WishlistItem?>,
    purchasing: MutableState<WishlistItem?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    MoneyCard {
        // The image and the spacer below it are drawn only when imagePath is non-null, so cards
        // without an image begin at the title row.
        item.imagePath?.let { path ->
            SignedImage(
                bucket = "wishlist_images",
                path = path,
                contentDescription = item.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.height(9.dp))
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width left after the chip and delete button
            // take their own size.
            Column(Modifier.weight(1f)) {
                Text(item.title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                val target =
                    if (item.target.isNotBlank() && item.target != "No date") {
                        tr.wishlist.target(fmtDate(item.target))
                    } else {
                        tr.wishlist.noDate
                    }
                Text(target, color = appTextMuted, fontSize = 11.sp)
            }
            // Colour follows the raw priority string: "High" uses expense, "Medium" uses warning,
            // and anything else, including unknown values, falls back to appTextMuted.
            StatusChip(
                priorityLabel(item.priority),
                when (item.priority) {
                    "High" -> expense
                    "Medium" -> warning
                    else -> appTextMuted
                },
            )
            // remember keyed on item reuses one handler object across recompositions and makes a
            // new one when the item changes; sizeIn keeps the touch target at least 48dp square.
            IconButton(
                onClick = remember(item) { WishlistDeleteAction(item, deleting) },
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                WishlistDeleteIcon(item)
            }
        }
        Spacer(Modifier.height(9.dp))
        Text(money(item.cost), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        OutlineAction(
            tr.wishlist.markPurchased,
            remember(item) { WishlistPurchaseAction(item, purchasing) },
            Modifier.fillMaxWidth(),
        )
    }
}

/** Only records this item in deleting; nothing is removed in this handler. */
private class WishlistDeleteAction(
    private val item: WishlistItem,
    private val deleting: MutableState<WishlistItem?>,
) : () -> Unit {
    /**
     * Overwrites any item recorded earlier, so only the last card tapped is held.
     */
    override operator fun invoke() { deleting.value = item }
}

/** Only records this item in purchasing; nothing is bought in this handler. */
private class WishlistPurchaseAction(
    private val item: WishlistItem,
    private val purchasing: MutableState<WishlistItem?>,
) : () -> Unit {
    /**
     * As with deleting, a later tap on another card replaces the stored item.
     */
    override operator fun invoke() { purchasing.value = item }
}

/** Delete icon whose description names the item, so each card's icon can be told apart. */
@Composable
private fun WishlistDeleteIcon(item: WishlistItem) {
    Icon(Icons.Outlined.Delete, contentDescription = tr.wishlist.deleteItem(item.title), tint = appTextMuted)
}
