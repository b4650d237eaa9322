package com.symedex.app.ui.i18n

// ── Wishlist ─────────────────────────────────────────────────────────────────
data class WishlistStrings(
    val subtitle:       String = "Savings goals for things you want",
    val emptyTitle:     String = "Nothing saved yet",
    val emptyBody:      String = "Add something you're saving up for.",
    val target:         (String) -> String = { v -> "Target $v" },
    val noDate:         String = "No target date",
    val low:            String = "Low",
    val medium:         String = "Medium",
    val high:           String = "High",
    val deleteItem:     (String) -> String = { name -> "Delete $name from wishlist" },
    val markPurchased:  String = "✓  Mark purchased",
    val addTitle:       String = "Add wishlist item",
    val estimatedCost:  String = "Estimated cost",
    val imageAttach:    String = "Attach image (optional)",
    val purchasedTitle: (String) -> String = { name -> "Mark \"$name\" purchased" },
    val confirmPurchase: String = "Confirm purchase",
    val purchaseHint:   String = "Confirms the purchase and adds it to your transactions.",
    val amountPaid:     String = "Amount paid",
) {
    // Another name the wishlist screen uses for emptyTitle.
    val empty: String get() = emptyTitle
}
