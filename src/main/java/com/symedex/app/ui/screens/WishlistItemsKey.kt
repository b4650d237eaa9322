/*
 * Turns an item-based key function into an index-based one by reading items[index] on each call.
 */
package com.symedex.app.ui.screens

import com.symedex.app.ui.WishlistItem

internal class WishlistItemsKey(
    private val key: (WishlistItem) -> Any,
    private val items: List<WishlistItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
