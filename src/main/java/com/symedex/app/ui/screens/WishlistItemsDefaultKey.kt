package com.symedex.app.ui.screens

import com.symedex.app.ui.WishlistItem

// Default content type for wishlist rows: every item shares the same (null) type.
internal object WishlistItemsDefaultKey : (WishlistItem) -> Any? {
    /**
     * Returning null for every item puts all rows in one content type, so any row's layout can be
     * reused for another.
     */
    override fun invoke(item: WishlistItem): Any? = null
}
