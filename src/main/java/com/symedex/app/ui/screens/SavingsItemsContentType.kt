package com.symedex.app.ui.screens

class SavingsItemsContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps an index to its item's content type; an out-of-range index throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
