package com.symedex.app.ui.screens

class SavingsItemsContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Maps index p1 to its item's content type; an out-of-range index throws.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
