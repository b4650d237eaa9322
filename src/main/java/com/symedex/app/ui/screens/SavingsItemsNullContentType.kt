/*
 * Maps every item to a null content type.
 */
package com.symedex.app.ui.screens

object SavingsItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
