package com.symedex.app.ui.screens

class SavingsItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps an index to its item's key; an out-of-range index throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
