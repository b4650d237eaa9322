/*
 * Maps a list index to that item's key by applying key to items[index].
 */
package com.symedex.app.ui.screens

internal class RecurringCardKeyAdapter(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
