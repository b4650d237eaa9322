/*
 * Turns a per-loan content-type function into an index-based one by looking up items[index] first.
 */
package com.symedex.app.ui.screens

import com.symedex.app.ui.LoanItem

class LoansItemContentType(
    private val contentType: (LoanItem) -> Any?,
    private val items: List<LoanItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
