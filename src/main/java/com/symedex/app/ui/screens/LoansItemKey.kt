/*
 * Maps a list index to its loan's key; out-of-range indexes throw.
 */
package com.symedex.app.ui.screens

import com.symedex.app.ui.LoanItem

class LoansItemKey(
    private val key: (LoanItem) -> Any,
    private val items: List<LoanItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
