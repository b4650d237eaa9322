/*
 * Supplies a content-type function that returns null for every item.
 */
package com.symedex.app.ui.screens

internal object LoansScreenNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
