/*
 * Adapts an item-based content type function to an index-based one by looking each index up in
 * items.
 */
package com.symedex.app.ui.screens

import com.symedex.app.ui.WishlistItem

internal class WishlistItemsContentType(
    private val contentType: (WishlistItem) -> Any?,
    private val items: List<WishlistItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
