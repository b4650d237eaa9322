/*
 * Turns a per-item contentType function into one that takes a position in items.
 */
package com.symedex.app.ui.screens

internal class RecurringCardContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
